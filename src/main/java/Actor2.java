public abstract class Actor2 {
	public int scale = 1;

	public abstract short getValue(int x, int y);

	public abstract byte getType();

	public abstract String getName();

	public abstract String getLabel();

	public abstract int getWidth();

	public abstract int getHeight();
}
