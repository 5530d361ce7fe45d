import java.io.DataInputStream;

// Item — a skill: name, description, MP cost, power and target, from the archive "skill".
public final class Item {

    private static String[][][] names;
    // [id][0][0] MP cost, [id][1][0] power, [id][2][0] target (0 an enemy, 1 a party member)
    private static short[][][] properties;

    public final short id;
    public final String name;
    public final String description;
    public final short cost;
    public final short power;
    public final short target;

    /**
     * Must run before any Item is built or getName is called. A failed read only prints the trace
     * and leaves both tables as they were.
     */
    public static void loadSkillTable() {
        try {
            DataInputStream stream = Game.openStream("skill");
            DataArchive archive = SkillTree.readArchive(stream);
            names = (String[][][]) archive.findEntry("skill_name").getData();
            properties = (short[][][]) archive.findEntry("skill_property").getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Item(short id) {
        this.id = id;
        // Only the first entry of each column is read, and id must index a row of both tables.
        this.name = names[id][0][0];
        this.description = names[id][1][0];
        this.cost = properties[id][0][0];
        this.power = properties[id][1][0];
        this.target = properties[id][2][0];
    }

    public static String getName(short id) {
        return names[id][0][0];
    }
}
