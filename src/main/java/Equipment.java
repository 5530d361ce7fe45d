/*
 * Loads equipment names and property values from an archive into static tables shared by every
 * instance, then hands out lightweight Equipment views that each hold one table index. loadAll
 * must run before forIndex, because the constructor reads the names table directly. Each instance
 * copies its name and description when it is built and looks up property values on demand. The
 * type and price come from fixed property slots 5 and 9.
 */
import java.io.DataInputStream;

// Equipment — equipment item data table.
public final class Equipment extends InventoryItem {
    private static DataArchive table;
    // [index][0][0] = name, [index][1][0] = description
    private static String[][][] names;
    private static short[][][] properties;
    public final int equipIndex;

    public final String name;
    public final String description;

    // loads the equipment databases
    public static void loadAll() {
        try {
            DataInputStream stream;
            // The archive is parsed once, and both the name and the property tables are taken from
            // that same parsed result before the stream is closed.
            names = (String[][][]) (table = SkillTree.readArchive(stream = Game.openStream("equip"))).findEntry("equip_name").getData();
            properties = (short[][][]) table.findEntry("equip_property").getData();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns null for a negative index
    public static Equipment forIndex(final int index) {
        if (index < 0) {
            return null;
        }
        // Only negative indexes are filtered here; an index past the end of the names table makes
        // the constructor's array access throw.
        return new Equipment(index);
    }

    private Equipment(final int index) {
        this.equipIndex = index;
        this.name = names[index][0][0];
        this.description = names[index][1][0];
    }

    public final String getName() {
        return this.name;
    }
    public final String getLabel() {
        return this.description;
    }
    // returns -1 outside properties 0..9
    public final short getValue(final int property, final int subIndex) {
        // Only the property number is range checked, so getValue(10, 0) gives -1 and getValue(9,
        // 0) reads the price, while subIndex is used unchecked.
        if (property >= 0) {
            if (!(property >= 10)) {
                return properties[this.equipIndex][property][subIndex];
            }
        }
        return -1;
    }

    public final short[] getPropertyRow(final int index) {
        return properties[this.equipIndex][8];
    }
    public final byte getType() {
        // The narrowing cast keeps only the low byte of property 5.
        return (byte)this.getValue(5, 0);
    }
    public final int getPrice() {
        return this.getValue(9, 0);
    }
    public final int getId() {
        return this.equipIndex;
    }
}
