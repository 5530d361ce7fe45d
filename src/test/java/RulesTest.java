/*
 * Checks the rules behind a party member against the game's loaded tables, with no phone: stats by
 * level, equipment slots and who may wear what, how the skill tree grows, and the member's save
 * format. loadTables has to run before any test because members, equipment and trees read those
 * tables. member empties the party and bag, then brings a role in the way a map walker does, so
 * each call starts from nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules a party member rests on, with the game's tables and no phone.
public class RulesTest {

    @BeforeClass
    public static void loadTables() {
        Equipment.loadAll();
        Goods.loadGoodsTables();
        PartyManager.loadData();
        SkillTree.loadSkillData();
        Item.loadSkillTable();
    }

    // a new member of role r, as the map's Navigator brings it into the party
    private static PartyMember member(int role) {
        // Emptying first means the bag counts below hold only what this member's equipping puts
        // back.
        PartyManager.clearAll();
        Navigator walker = new Navigator();
        walker.params = new short[25];
        // loadRole takes the role to add from params[16] of the walker.
        walker.params[16] = (short) role;
        PartyManager.loadRole(walker);
        return PartyManager.getRole(role);
    }

    private static String[] names(Item[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name;
        }
        return names;
    }

    @Test
    public void levelsComeFromTheRolesTableWithEquipmentAndTreeOnTop() {
        PartyMember hero = member(0);
        assertEquals(1, hero.stats[8]);
        assertEquals(110, hero.stats[2]);
        assertEquals("full HP when joining", 110, hero.stats[3]);
        assertEquals(38, hero.stats[4]);
        assertEquals("13 and the wooden sword's 3", 16, hero.getAttack());
        assertEquals("6 and the cloth's 2", 8, hero.getDefense());
        assertEquals(30, hero.stats[11]);
        assertEquals(2, hero.getItems().length);
        // At level 3 max HP rises from 110 to 150 while current HP stays at 110. Attack rises from
        // 16 to 22, 3 for each of the two levels.
        hero.setLevel(3);
        assertEquals(150, hero.stats[2]);
        assertEquals(110, hero.stats[3]);
        assertEquals(22, hero.getAttack());
        assertEquals(150, hero.stats[11]);
        assertEquals("level 3 teaches 破军", "破军", names(hero.getItems())[2]);
    }

    @Test
    public void equipmentGoesInTheSlotOfItsKindAndOnlyOnRolesThatMayWearIt() {
        PartyMember hero = member(0);
        Equipment ironSword = Equipment.forIndex(1);
        assertTrue(hero.canEquip(ironSword));
        // member clears the party again, so the hero is rebuilt below before the equipping checks.
        assertFalse("the iron sword is the hero's only", member(1).canEquip(ironSword));
        hero = member(0);
        // The iron sword takes slot 0 from the wooden sword, so attack is 13 + 8 = 21.
        hero.equip(ironSword);
        assertEquals(1, hero.getEquipment((byte) 0).equipIndex);
        assertEquals("the cloth stays in the other slot", 3, hero.getEquipment((byte) 1).equipIndex);
        assertEquals("the wooden sword goes back to the bag", 1, PartyManager.countEquipment(0));
        assertEquals(21, hero.getAttack());
        // Taking the cloth off slot 1 puts it in the bag and drops defence from 8 to 6.
        hero.unequip((byte) 1);
        assertNull(hero.getEquipment((byte) 1));
        assertEquals(1, PartyManager.countEquipment(3));
        assertEquals(6, hero.getDefense());
    }

    @Test
    public void aTreeStartsWithItsStartNodeAndGrowsOnlyNextToBoughtNodes() {
        PartyMember hero = member(0);
        SkillTree tree = hero.skills;
        assertFalse("the start node is bought", tree.isUnlocked(47));
        // Nodes 46 and 41 touch the start node 47. 45 only becomes buyable once 46 is bought, so
        // unlocking 46 before 45 is needed below.
        assertTrue(tree.canUnlock(46));
        assertTrue(tree.canUnlock(41));
        assertFalse("not next to a bought node", tree.canUnlock(45));
        assertFalse(tree.canUnlock(0));
        int combo = hero.maxCombo;
        tree.unlock(46);
        tree.unlock(45);
        // With both nodes, defence is 8 + 2 and attack is 16 + 2.
        assertEquals("46 adds defence 2", 10, hero.getDefense());
        assertEquals("45 adds attack 2", 18, hero.getAttack());
        assertEquals("45 teaches 聚灵诀", "聚灵诀", names(hero.getItems())[2]);
        assertEquals(combo + 1, hero.maxCombo);
        assertEquals(10, tree.getCost(46, (byte) 8));
    }

    @Test
    public void aSavedMemberLoadsBackTheSame() throws Exception {
        PartyMember hero = member(0);
        hero.equip(Equipment.forIndex(1));
        hero.skills.unlock(46);
        hero.stats[3] = 42;
        hero.stats[10] = 17;
        // save writes to an in-memory stream, and load reads those bytes into a blank member. The
        // checks cover HP, tree points, attack and defence worked out from equipment and tree,
        // combo, the weapon slot and the skill list.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        PartyMember loaded = new PartyMember();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(42, loaded.stats[3]);
        assertEquals(17, loaded.stats[10]);
        assertEquals(hero.getAttack(), loaded.getAttack());
        assertEquals(hero.getDefense(), loaded.getDefense());
        assertEquals(hero.maxCombo, loaded.maxCombo);
        assertEquals(1, loaded.getEquipment((byte) 0).equipIndex);
        assertEquals(names(hero.getItems())[1], names(loaded.getItems())[1]);
        assertFalse(loaded.skills.isUnlocked(46));
        assertTrue(loaded.skills.isUnlocked(45));
    }
}
