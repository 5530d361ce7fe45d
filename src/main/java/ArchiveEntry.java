/**
 * Pairs an entry name with its decoded data array, read back through two getters; the
 * constructor's type byte is not stored.
 */
public final class ArchiveEntry
{
	private String name;
	private Object data;

	ArchiveEntry( String name , byte type , Object data )
	{
		this.name = name;
		this.data = data;
	}

	public final String getName()
	{
		return( name );
	}

	public final Object getData()
	{
		return( data );
	}
}
