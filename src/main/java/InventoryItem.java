// InventoryItem — goods or equipment: in the bag, where quantity is the stack size, or in a shop.
public abstract class InventoryItem {
	/**
	 * Stack size in the bag; a single piece starts at one.
	 */
	public int quantity = 1;

	public abstract short getValue(int property, int subIndex);

	public abstract byte getType();

	public abstract String getName();

	public abstract String getLabel();

	public abstract int getPrice();

	public abstract int getId();
}
