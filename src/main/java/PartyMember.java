import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// PartyMember — a member of the party: stats, skills, two equipment slots and the skill tree.
// stats: [1] speed, [2] max HP, [3] HP, [4] max MP, [5] MP, [8] level, [9] role id, [10] experience, [11] experience for the next level
public final class PartyMember {

    public short[] flags;
    public int[] stats;
    public int state;
    public int maxCombo = 2;
    public SkillTree skills;
    // slot in the battle (0..2)
    public byte faceIndex;

    private Vector items = new Vector();
    // the plain attack
    private Item attack;
    // slot = equipment column 7
    private Equipment[] equipment = new Equipment[2];

    // level values from the role's level-up table: k 0 max HP, 1 max MP, 2 attack, 3 defence, 4 speed, 5 experience for the next level
    private int levelValue(int k) {
        return PartyManager.getLevelUpValue(stats[9], stats[8], k);
    }

    // equipment bonus of a property (0 attack, 1 defence, 2 HP, 3 MP, 4 speed)
    private int equipmentValue(int property) {
        int sum = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                sum += equipment[i].getValue(property, 0);
            }
        }
        return sum;
    }

    public void setLevel(int level) {
        stats[8] = level;
        // Experience for the next level comes from the new level's row, so the level is stored
        // first.
        stats[11] = levelValue(5);
        // Only the first call builds the tree; later level-ups keep it and its bought nodes.
        if (skills == null) {
            // a new tree starts with its start node bought
            skills = SkillTree.create(this, (byte) stats[9]);
            skills.unlock(skills.getCursor());
        }
        short[] learned = PartyManager.getLevelUpRow(stats[9], level);
        for (int i = 0; i < learned.length; i++) {
            // A negative entry means no skill at that place in the row. A skill listed again is
            // added again.
            if (learned[i] >= 0) {
                addItem(new Item(learned[i]));
            }
        }
        // Runs last because updateStats reads skills.stats, which must exist by now.
        updateStats();
    }

    // speed, max HP and max MP from level, equipment and tree
    public void updateStats() {
        // The tree must be set before this runs; setLevel and load create it first.
        stats[1] = levelValue(4) + equipmentValue(4) + skills.stats[2];
        stats[2] = levelValue(0) + equipmentValue(2) + skills.stats[3];
        stats[4] = levelValue(1) + equipmentValue(3) + skills.stats[4];
        // Lowered maxima clip current HP and MP, and raised maxima never refill them. For example,
        // max HP falling from 110 to 100 leaves HP 110 at 100.
        stats[3] = Math.min(stats[3], stats[2]);
        stats[5] = Math.min(stats[5], stats[4]);
    }

    public int getAttack() {
        return levelValue(2) + equipmentValue(0) + skills.stats[0];
    }

    public int getDefense() {
        return levelValue(3) + equipmentValue(1) + skills.stats[1];
    }

    public Item[] getItems() {
        Item[] list = new Item[items.size()];
        items.copyInto(list);
        return list;
    }

    public void addItem(Item item) {
        if (item != null) {
            items.addElement(item);
        }
    }

    public void setItem(Item item) {
        attack = item;
    }

    public boolean canUse(Item item) {
        // Only checks the cost; the MP is not spent here.
        return stats[5] >= item.cost;
    }

    // goods column 0 heals HP, column 1 MP; one is used up
    public void useGoods(Goods goods) {
        // Healing stops at the maximum: HP 50 with max 110 and a heal of 50 gives 100.
        stats[3] = Math.min(stats[2], stats[3] + goods.getValue(0, 0));
        stats[5] = Math.min(stats[4], stats[5] + goods.getValue(1, 0));
        PartyManager.removeGoods(goods.goodsId, 1);
    }

    // the role is listed in equipment column 8
    public boolean canEquip(Equipment piece) {
        short[] roles = piece.getPropertyRow(8);
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == stats[9]) {
                return true;
            }
        }
        return false;
    }

    public Equipment getEquipment(byte slot) {
        return equipment[slot];
    }

    // wears a piece from the bag; the piece it replaces goes back to the bag
    public void equip(Equipment piece) {
        // Column 7 must be 0 or 1, the two slots.
        int slot = piece.getValue(7, 0);
        if (equipment[slot] != null) {
            // The replaced piece returns to the bag before the slot is overwritten.
            PartyManager.addEquipment(equipment[slot]);
        }
        equipment[slot] = Equipment.forIndex(piece.equipIndex);
        updateStats();
    }

    public void unequip(byte slot) {
        if (equipment[slot] != null) {
            PartyManager.addEquipment(equipment[slot]);
            equipment[slot] = null;
            updateStats();
        }
    }

    // starting gear, worn at once
    public void addEquipment(Equipment piece) {
        if (piece != null) {
            // Overwrites the slot; any piece already there is not returned to the bag.
            equipment[piece.getValue(7, 0)] = piece;
            updateStats();
        }
    }

    public Animation getAnimation() {
        return Game.animations[stats[9]];
    }

    /**
     * The field order here must match load exactly. An empty slot is written as -1, and attack
     * must be set.
     */
    public void save(DataOutputStream dos) throws IOException {
        GameUtils.writeInts(stats, dos);
        GameUtils.writeShorts(flags, dos);
        dos.writeInt(state);
        dos.writeInt(maxCombo);
        dos.writeShort(attack.id);
        dos.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            dos.writeShort(((Item) items.elementAt(i)).id);
        }
        for (int i = 0; i < equipment.length; i++) {
            dos.writeShort(equipment[i] == null ? -1 : equipment[i].equipIndex);
        }
        skills.save(dos);
    }

    public void load(DataInputStream dis) throws IOException {
        stats = GameUtils.readInts(dis);
        flags = GameUtils.readShorts(dis);
        state = dis.readInt();
        maxCombo = dis.readInt();
        attack = new Item(dis.readShort());
        // The count comes first, then that many ids. They are appended, so load into a member with
        // no skills yet.
        for (int i = dis.readShort(); i > 0; i--) {
            items.addElement(new Item(dis.readShort()));
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = Equipment.forIndex(dis.readShort());
        }
        // The tree is rebuilt from the role read above, then its state is read.
        skills = SkillTree.create(this, (byte) stats[9]);
        skills.load(dis);
    }
}
