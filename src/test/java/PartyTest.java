/*
 * Drives a fresh game through the headless phone with keys and taps, then checks the game's static
 * state and private GameUi fields, read by reflection, for the character menu's screens,
 * equipment, goods, skills, the skill tree, trading, and saving then continuing. Each test begins
 * with Phone.newGame or Phone.battle, so it starts from a new game rather than from what an
 * earlier test left. openScreen holds the key path into a member's screen, and its callers read
 * the UI state it lands on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The party: the character menu's screens, the skill tree, the trade, save and continue.
public class PartyTest {

    /**
     * The party's role 0, which the tests call the hero.
     */
    private static PartyMember hero() {
        return PartyManager.getRole(0);
    }

    // tab 0 属性, 1 装备, 2 物品, 3 技能, 4 说明; then the member
    private static void openScreen(int tab, int member) throws Exception {
        // Expects the map with no menu open, because this right soft key must open the character
        // menu, state 2, rather than close one.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.uiState());
        // press with a count repeats the key, so tab n takes n RIGHT presses from the first tab,
        // and member n takes n DOWN presses from the first member.
        Phone.press(Phone.RIGHT, tab);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, member);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theCharacterMenuShowsTheMembersAndAMembersStatsScreenOpensAndCloses() throws Exception {
        Phone.newGame();
        // joinCompanion talks to 连言, so the party holds two members for the length check and
        // member 1 exists for the stats screen.
        Phone.joinCompanion();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, ((PartyMember[]) Phone.ui("partyMembers")).length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> !Game.menuOpen);
        openScreen(0, 1);
        // State 14 is the stats screen, opened here for member 1, so the screen's player must be
        // role 1.
        assertEquals(14, Phone.uiState());
        assertEquals(PartyManager.getRole(1), Phone.ui("player"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.uiState());
        // From state 2 it takes two more right soft presses before the menu is closed, as the wait
        // below checks.
        Phone.press(Phone.SOFT_RIGHT, 2);
        Phone.until(() -> !Game.menuOpen);
    }

    @Test
    public void equipmentIsWornFromTheBagAndTakenOff() throws Exception {
        Phone.newGame();
        PartyManager.addEquipment(Equipment.forIndex(1));
        openScreen(1, 0);
        assertEquals(15, Phone.uiState());
        Phone.press(Phone.FIRE);
        // The take-off entry heads the list, so DOWN then FIRE wears the sword, and UP then FIRE
        // later takes it off.
        assertArrayEquals(new String[]{"卸下", "铁剑x1"}, (String[]) Phone.ui("equipLabels"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("铁剑", hero().getEquipment((byte) 0).name);
        // 13 is the attack with no weapon, as the take-off below shows, and the 铁剑 adds 8.
        assertEquals(13 + 8, hero().getAttack());
        assertEquals("the wooden sword is back in the bag", 1, PartyManager.countEquipment(0));
        assertEquals(0, PartyManager.countEquipment(1));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(null, hero().getEquipment((byte) 0));
        assertEquals(13, hero().getAttack());
        assertEquals(1, PartyManager.countEquipment(1));
    }

    @Test
    public void theSkillsScreenListsTheMembersSkills() throws Exception {
        Phone.newGame();
        openScreen(3, 0);
        assertEquals(16, Phone.uiState());
        assertArrayEquals(new String[]{"流星击", "星辰爆"}, (String[]) Phone.ui("listNames"));
        Phone.press(Phone.DOWN);
        assertEquals("星辰爆", ((Item) Phone.ui("selectedSkill")).name);
    }

    @Test
    public void aHealingGoodUsedFromTheGoodsScreenHealsAndIsUsedUp() throws Exception {
        Phone.newGame();
        // Goods 1 goes in first and goods 0 second, so one DOWN puts the cursor on goods 0, the
        // one the checks below expect to be used up.
        PartyManager.addGoods(Goods.create(1));
        PartyManager.addGoods(Goods.create(0));
        // stats[3] is the member's HP; at 50 the heal has room to show, and it reaches 100.
        hero().stats[3] = 50;
        openScreen(2, 0);
        assertEquals(21, Phone.uiState());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(100, hero().stats[3]);
        assertEquals(0, PartyManager.countGoods(0));
        assertEquals(1, ((Goods[]) Phone.ui("itemList")).length);
        assertEquals("the cursor on the one left", 0, ((byte[]) Phone.ui("itemCursorState"))[0]);
    }

    @Test
    public void theSkillTreeBuysANodeNextToABoughtOneForJingyuan() throws Exception {
        Phone.newGame();
        // stats[10] is what the tree spends. 12 pays node 46's cost of 10 and leaves 2, too little
        // for the next node.
        hero().stats[10] = 12;
        // KEY_0 opens the tree, state 17, with the cursor on the start node 47, so one LEFT
        // reaches node 46.
        Phone.press(Phone.KEY_0);
        assertEquals(17, Phone.uiState());
        assertEquals(47, Phone.ui("treeCursor"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertFalse("bought", hero().skills.isUnlocked(46));
        assertEquals(2, hero().stats[10]);
        // Defence 10 is the hero's 8 plus the 2 from node 46.
        assertEquals(10, hero().getDefense());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Only 2 is left for the second node, so buying it raises the tree's error flag, whose
        // text the message gives.
        assertTrue("精元不足！", (Boolean) Phone.ui("treeError"));
        assertTrue(hero().skills.isUnlocked(45));
    }

    @Test
    public void theNotesScreenShowsTheNotesThePlayerHas() throws Exception {
        Phone.newGame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.uiState());
        assertArrayEquals(new String[]{"云雾山庄"}, (String[]) Phone.ui("skillNames"));
        assertTrue(((String[]) Phone.ui("skillDescs"))[0].startsWith("黑衣人流星"));
    }

    @Test
    public void tradingBuysWithinTheGoldAndSellsForHalfThePrice() throws Exception {
        Phone.newGame();
        // Facing down at the shopkeeper, three FIREs talk, pick buying and pick the first row.
        // That row costs 20 and the count ends at 3, so the gold falls from 500 to 440.
        Phone.place(120, 266, 3);
        Phone.press(Phone.FIRE, 3);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        assertEquals(500 - 3 * 20, PartyManager.getGold());
        assertEquals(3, PartyManager.countGoods(0));
        // Four rows down is the 铁剑 at 120. Five RIGHT presses would ask for more than 440 covers:
        // 3 × 120 = 360, while 4 × 120 = 480.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 5);
        assertEquals("440 gold buys three 铁剑 at 120", 3, Phone.ui("tradeCount"));
        Phone.press(Phone.SOFT_RIGHT, 2);
        Phone.until(() -> !Game.menuOpen);
        // Talking again, DOWN then two FIREs open the selling list and pick the three goods bought
        // above.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.RIGHT, 5);
        assertEquals("no more than the bag holds", 3, Phone.ui("tradeCount"));
        Phone.press(Phone.FIRE);
        // Each good sells for half of 20, so three of them give back 30.
        assertEquals(440 + 3 * 10, PartyManager.getGold());
        assertEquals(0, PartyManager.countGoods(0));
    }

    @Test
    public void aWonBattleIsSavedAndContinueBringsItAllBack() throws Exception {
        // The enemy is made weak (10 HP, attack 1, defence 3), and UP then FIRE at the command
        // menu end the battle back on the map, where the tests expect the game to be saved.
        Sprite enemy = Phone.battle(10, 1, 3);
        PartyManager.addGoods(Goods.create(2));
        hero().skills.unlock(46);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.mode == Game.MODE_WORLD);
        int x = Game.player.params[8];
        int y = Game.player.params[9];
        // Everything after the win (walking, spending 300 gold, clearing the party) is something
        // continuing must undo.
        Phone.hold(Phone.LEFT, 4);
        PartyManager.addGold(-300);
        PartyManager.clearAll();
        Phone.toTitle();
        assertTrue(Game.hasSave);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.mode == Game.MODE_WORLD);
        // 530 is the gold at the save, the starting 500 plus 30 from the battle.
        assertEquals(530, PartyManager.getGold());
        assertEquals(1, PartyManager.countGoods(2));
        assertEquals(25, hero().stats[10]);
        assertFalse("the tree's bought node", hero().skills.isUnlocked(46));
        assertEquals(10, hero().getDefense());
        assertEquals(x, Game.player.params[8]);
        assertEquals(y, Game.player.params[9]);
        assertTrue("the beaten enemy", Game.getActor(enemy.id).hasFlag(256));
        assertEquals("紫羽击退了埋伏的马贼。穿过山庄东面的石门，便是关卡1。", Game.skillOverrides[1]);
    }

    @Test
    public void tapsOnTabsMembersRowsAndTheBackAreaDoWhatTheKeysDo() throws Exception {
        Phone.newGame();
        PartyManager.addGoods(Goods.create(0));
        PartyManager.addGoods(Goods.create(1));
        Phone.press(Phone.SOFT_RIGHT);
        // The tests use columns 1 and 2 of a box row as its left and top and column 4 as its
        // height. 1 << 16 selects the character menu's boxes, and 1 << 16 | 2 << 8 the goods
        // screen's. Box 3 is the 物品 tab.
        int[][] menu = GameUi.getSpriteBoxes(1 << 16);
        Phone.tap(menu[3][1] + 5, menu[3][2] + 5);
        assertEquals("the 物品 tab", 2, ((byte[]) Phone.ui("menuCursorState"))[0]);
        // A second tap on the tab already under the cursor picks it and moves on to choosing a
        // member, as FIRE does.
        Phone.tap(menu[3][1] + 5, menu[3][2] + 5);
        assertTrue((Boolean) Phone.ui("partySelectActive"));
        Phone.tap(menu[6][1] + 5, menu[6][2] + 5);
        assertEquals(21, Phone.uiState());
        int[][] goods = GameUi.getSpriteBoxes(1 << 16 | 2 << 8);
        // Tapping 2 pixels above the bottom of scroll box 9 lands below its thumb, which moves the
        // cursor down one row.
        Phone.tap(goods[9][1] + 2, goods[9][2] + goods[9][4] - 2);
        assertEquals("the scroll bar below its thumb: down", 1, ((byte[]) Phone.ui("itemCursorState"))[0]);
        Phone.tap(goods[4][1] + 5, goods[4][2] + 5);
        assertEquals("the first row", 0, ((byte[]) Phone.ui("itemCursorState"))[0]);
        // A tap at (215, 290) hits the back area, which leaves the goods screen for the character
        // menu, state 2.
        Phone.tap(215, 290);
        assertEquals("the back area", 2, Phone.uiState());
    }
}
