import java.util.Vector;

// Sprite — a battle enemy placed on the map and not shown there, and the battle's static state.
// params: [17] max HP, [18] attack, [19] defence, [20] experience, [21] gold, [22] animation; slots[0] = HP
public final class Sprite extends Actor {

    private static Sprite[] members = new Sprite[0];
    // the skill or goods chosen by the acting member
    static Item item;
    static Goods goods;

    public final boolean handleState(short state) {
        return false;
    }

    public final byte findRow(short sequence) {
        return 0;
    }

    public final short lookup(short row, short col) {
        return 4;
    }

    public final void init() {
        // Each init resets HP to the max HP in params[17].
        slots = new int[]{params[17]};
    }

    public Animation getAnimation() {
        return Game.animations[params[22]];
    }

    // the battle's enemies, at full HP
    static void begin(Sprite[] enemies) {
        // Replaces the previous battle's list and clears the last choices.
        members = enemies;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].init();
        }
        item = null;
        goods = null;
    }

    public static Sprite[] members() {
        return members;
    }

    // indices of the enemies still standing
    public static int[] activeIndices() {
        // Both loops use the same HP test, so the array is filled exactly. If the tests differ, an
        // index runs out of bounds or zeros are left at the end.
        int[] indices = new int[activeCount()];
        for (int i = 0, n = 0; i < members.length; i++) {
            // An enemy at zero or negative HP is down.
            if (members[i].slots[0] > 0) {
                indices[n++] = i;
            }
        }
        return indices;
    }

    public static int activeCount() {
        int count = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i].slots[0] > 0) {
                count++;
            }
        }
        return count;
    }

    public static void setItem(Item chosen) {
        item = chosen;
    }

    public static void setGoods(Goods chosen) {
        goods = chosen;
    }

    // standing enemies for an attack skill, standing party members for a healing one
    public static Object[] findSkillTargets(PartyMember user, Item skill) {
        // Only target 0 picks enemies; any other value picks the party. Callers get Sprite or
        // PartyMember objects depending on this.
        if (skill.target == 0) {
            int[] indices = activeIndices();
            Object[] targets = new Object[indices.length];
            for (int i = 0; i < indices.length; i++) {
                targets[i] = members[indices[i]];
            }
            return targets;
        }
        return standingMembers();
    }

    /**
     * Goods always target the party; user and chosen are not read.
     */
    public static Object[] findGoodsTargets(PartyMember user, Goods chosen) {
        return standingMembers();
    }

    // party members with HP left
    static Object[] standingMembers() {
        PartyMember[] party = PartyManager.getActiveRoles();
        Vector standing = new Vector();
        for (int i = 0; i < party.length; i++) {
            // Members at zero HP cannot be chosen.
            if (party[i].stats[3] > 0) {
                standing.addElement(party[i]);
            }
        }
        Object[] targets = new Object[standing.size()];
        standing.copyInto(targets);
        return targets;
    }
}
