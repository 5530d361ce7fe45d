/**
 * Holds the entries built by SkillTree.readArchive and finds one by exact, case-sensitive name
 * with a linear scan; the first match wins and no match gives null.
 */
public final class DataArchive
{
	private ArchiveEntry[] entries;

	DataArchive( String archiveName , ArchiveEntry[] entries )
	{
		this.entries = entries;
	}

	public final ArchiveEntry findEntry( String entryName )
	{
		for ( int i = 0 ; i < entries.length ; i++ )
		{
			if ( entries[ i ].getName().equals( entryName ) )
			{
				if ( i >= 0 && i < entries.length )
				{
					return( entries[ i ] );
				}
				return( null );
			}
		}
		return( null );
	}
}
