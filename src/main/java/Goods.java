/*
 * Builds item objects whose name, description and numeric properties come from tables that
 * loadGoodsTables reads once from the "goods" archive into static fields shared by every instance.
 * loadGoodsTables must run before create or any getter, or the table lookups fail on null arrays.
 */
import java.io.DataInputStream;

public final class Goods extends InventoryItem {

	private static DataArchive data;

	private static String[][][] nameTable;

	private static short[][][] propertyTable;

	public final int goodsId;

	public final String goodsName;

	public final String goodsDesc;

	public static void loadGoodsTables() {
		try {
			DataInputStream stream = Game.openStream("goods");
			Goods.data = SkillTree.readArchive(stream);
			Goods.nameTable = (String[][][]) Goods.data.findEntry("goods_name").getData();
			Goods.propertyTable = (short[][][]) Goods.data.findEntry("goods_property").getData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Goods create(int id) {
		// A negative id gives null instead of an object; an id past the end of the name table
		// throws in the constructor.
		return id < 0 ? null : new Goods(id);
	}

	private Goods(int goodsId) {
		this.goodsId = goodsId;
		this.goodsName = Goods.nameTable[goodsId][0][0];
		this.goodsDesc = Goods.nameTable[goodsId][1][0];
	}

	@Override
	public final String getName() {
		return this.goodsName;
	}

	@Override
	public final String getLabel() {
		return this.goodsDesc;
	}

	@Override
	public final short getValue(int index, int type) {
		// An index outside 0..9 gives -1, and type is ignored; only the first element of each
		// property row is read.
		return index >= 0 && index < 10 ? Goods.propertyTable[this.goodsId][index][0] : -1;
	}

	public final short[] getExtraStats(int index) {
		// The argument is ignored: property row 4 is always returned whole.
		return Goods.propertyTable[this.goodsId][4];
	}

	public final byte getType() {
		return (byte) this.getValue(6, 0);
	}

	public final int getPrice() {
		return this.getValue(9, 0);
	}

	public final int getId() {
		return this.goodsId;
	}
}
