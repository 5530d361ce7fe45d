/*
 * Loads three skill trees from a packed binary archive and tracks one party member's progress
 * through one tree. readArchive decodes typed three-level arrays into a DataArchive; loadSkillData
 * copies three short-typed entries into the static skillData, which must be filled before create
 * builds a tree. Each node's flag in unlocked starts true and unlock clears it, adding the node's
 * bonuses to stats and its items and combo bonus to the owner. save and load write and read the
 * flags, cursor and stats in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SkillTree
{

	/**
	 * Layout: a UTF archive name, a byte entry count, then per entry a UTF name, a UTF type name
	 * compared lower-cased, and a short outer size. Next come one short per outer row giving its
	 * inner count, one ignored short, and for each inner cell a short length followed by that many
	 * values. Null input gives null.
	 */
	public static DataArchive readArchive(DataInputStream dis) throws IOException
	{
		if ( dis == null )
		{
			return null;
		}
		// Read Info
		final String archiveName = dis.readUTF();
		// The count is a signed byte, so at most 127 entries.
		ArchiveEntry[] entries = new ArchiveEntry[ dis.readByte() ];
		for ( int i = 0 ; i < entries.length ; i++ )
		{
			Object data = null;
			int type = -1;
			final String name = dis.readUTF();
			final String typeName = dis.readUTF().toLowerCase();
			// readShort is signed, so sizes above 32767 read as negative and make the array
			// allocation throw.
			final int size = dis.readShort();
			if ( typeName.equals( "string" ) )
			{
				type = 0;
				String[][][] randomWords = new String[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new String[ dis.readShort() ][];
				}
				// This short sits between the row counts and the cell data and must still be
				// consumed to keep the stream aligned.
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						// Example: outer size 1 with inner count 2 gives randomWords[0] with two
						// cells, each filled from its own length short and its values.
						randomWords[ j ][ k ] = new String[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readUTF();
						}
					}
				}
				data = randomWords;
			}
			else if ( typeName.equals( "boolean" ) )
			{
				type = 1;
				boolean[][][] randomWords = new boolean[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new boolean[ dis.readShort() ][];
				}
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						randomWords[ j ][ k ] = new boolean[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readBoolean();
						}
					}
				}
				data = randomWords;
			}
			else if ( typeName.equals( "byte" ) )
			{
				type = 2;
				byte[][][] randomWords = new byte[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new byte[ dis.readShort() ][];
				}
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						randomWords[ j ][ k ] = new byte[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readByte();
						}
					}
				}
				data = randomWords;
			}
			else if ( typeName.equals( "short" ) )
			{
				type = 3;
				short[][][] randomWords = new short[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new short[ dis.readShort() ][];
				}
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						randomWords[ j ][ k ] = new short[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readShort();
						}
					}
				}
				data = randomWords;
			}
			else if ( typeName.equals( "int" ) )
			{
				type = 4;
				int[][][] randomWords = new int[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new int[ dis.readShort() ][];
				}
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						randomWords[ j ][ k ] = new int[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readInt();
						}
					}
				}
				data = randomWords;
			}
			else if ( typeName.equals( "long" ) )
			{
				type = 5;
				long[][][] randomWords = new long[ size ][][];
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					randomWords[ j ] = new long[ dis.readShort() ][];
				}
				dis.readShort();
				for ( int j = 0 ; j < randomWords.length ; j++ )
				{
					for ( int k = 0 ; k < randomWords[ j ].length ; k++ )
					{
						randomWords[ j ][ k ] = new long[ dis.readShort() ];
						for ( int q = 0 ; q < randomWords[ j ][ k ].length ; q++ )
						{
							randomWords[ j ][ k ][ q ] = dis.readLong();
						}
					}
				}
				data = randomWords;
			}
			// data stays null only for an unrecognised type name; returning null here discards the
			// entries already read.
			if ( data == null )
			{
				// unknown data type
				return null;
			}
			entries[ i ] = new ArchiveEntry( name , ( byte ) type , data );
		}
		return( new DataArchive( archiveName , entries ) );
	}

	/**
	 * Indexed [tree][node][field][value]: fields 0 to 4 and 6 are read at value 0, field 5 lists
	 * item ids, field 7 holds one-based prerequisites and field 8 value 0 is the cost.
	 */
	private static short[][][][] skillData;

	/**
	 * Must run before create, whose constructor reads skillData[treeId].length. Any failure, such
	 * as a missing stream, missing entry or wrong type, is printed and swallowed, leaving
	 * skillData null or partly filled.
	 */
	public static void loadSkillData()
	{
		try
		{
			final DataInputStream stream = Game.openStream( "st" );
			final DataArchive archive = readArchive( stream );
			// The whole archive is decoded before the stream is closed.
			stream.close();
			skillData = new short[ 3 ][][][];
			// The casts need these entries to be of type short in the archive; any other type
			// throws ClassCastException into the catch.
			skillData[ 0 ] = ( short[][][] ) archive.findEntry( "skill_tree_0" ).getData();
			skillData[ 1 ] = ( short[][][] ) archive.findEntry( "skill_tree_1" ).getData();
			skillData[ 2 ] = ( short[][][] ) archive.findEntry( "skill_tree_2" ).getData();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * reset runs before the tree is returned, so every node starts untaken and all stats are 0.
	 */
	public static SkillTree create( PartyMember owner , byte treeId )
	{
		final SkillTree ret = new SkillTree( owner , treeId );
		ret.reset();
		return( ret );
	}

	private PartyMember owner;

	private byte treeId;

	/**
	 * true means the node is not taken yet and still shows its cost; unlock sets it false. One
	 * flag per node.
	 */
	private boolean[] unlocked;
	/**
	 * Selected node; the constructor starts it at 47, 14 or 22 for trees 0, 1 and 2.
	 */
	private int cursor;
	/**
	 * Sums of the taken nodes' fields 0 to 4, each at the same index as its field.
	 */
	public int[] stats = new int[ 5 ];

	private SkillTree( PartyMember owner , byte id )
	{
		cursor = -1;
		this.owner = owner;
		treeId = id;
		unlocked = new boolean[ skillData[ treeId ].length ];
		switch ( treeId )
		{
			case 0:
			{
				cursor = 47;
				break;
			}
			case 1:
			{
				cursor = 14;
				break;
			}
			case 2:
			{
				cursor = 22;
				break;
			}
		}
	}

	/**
	 * Marks every node untaken and zeroes stats; items and maxCombo already given to the owner are
	 * left as they are.
	 */
	public void reset()
	{
		for ( int i = 0 ; i < unlocked.length ; i++ )
		{
			unlocked[ i ] = true;
		}
		for ( int i = 0 ; i < stats.length ; i++ )
		{
			stats[ i ] = 0;
		}
	}

	/**
	 * The cost comes from field 8 of the node in this tree.
	 */
	public short getCost( int index , byte cluster )
	{
		return( skillData[ treeId ][ index ][ 8 ][ 0 ] );
	}

	public void setCursor( int index )
	{
		cursor = index;
	}

	public int getCursor()
	{
		return( cursor );
	}

	public boolean isUnlocked( int index )
	{
		return( unlocked[ index ] );
	}

	/**
	 * Builds one line: a text with CPCost while the node's flag is true, a fixed text once it is
	 * false, then one clause per positive bonus in the order of fields 0, 1, 3, 4, 6, 2, then the
	 * names of the items in field 5.
	 */
	public String describe( int index )
	{
		final short CPCost = skillData[ treeId ][ index ][ 8 ][ 0 ];
		String desc = isUnlocked( index ) ? ( "需" + CPCost + "精元" ) : "已解锁";
		short bonus = skillData[ treeId ][ index ][ 0 ][ 0 ];
		if ( bonus > 0 )
			desc += "，攻击+" + bonus;
		bonus = skillData[ treeId ][ index ][ 1 ][ 0 ];
		if ( bonus > 0 )
			desc += "，防御+" + bonus;
		bonus = skillData[ treeId ][ index ][ 3 ][ 0 ];
		if ( bonus > 0 )
			desc += "，生命+" + bonus;
		bonus = skillData[ treeId ][ index ][ 4 ][ 0 ];
		if ( bonus > 0 )
			desc += "，气力+" + bonus;
		bonus = skillData[ treeId ][ index ][ 6 ][ 0 ];
		if ( bonus > 0 )
			desc += "，最大连击数+" + bonus;
		bonus = skillData[ treeId ][ index ][ 2 ][ 0 ];
		if ( bonus > 0 )
			desc += "，速度+" + bonus;
		final short[] skills = skillData[ treeId ][ index ][ 5 ];
		// Item names are added only when field 5 is non-empty and its first id is non-negative.
		if ( skills.length > 0 && skills[ 0 ] >= 0 )
		{
			desc += "，习得 ";
			for ( int i = 0 ; i < skills.length ; i++ )
			{
				desc += "“" + Item.getName( skills[ i ] ) + "”";
			}
		}
		return( desc );
	}

	/**
	 * Returns true only when the node is still untaken and at least one of its four prerequisite
	 * slots names a node already taken; with all four slots empty it returns false. Field 7 must
	 * hold at least four values.
	 */
	public boolean canUnlock( int index )
	{
		if ( !unlocked[ index ] )
			return( false );
		for ( int i = 0 ; i < 4 ; i++ )
		{
			final int s = getPrerequisite( index , i );
			if ( s < 0 )
				continue;
			if ( !isUnlocked( s ) )
				return( true );
		}
		return( false );
	}

	/**
	 * Does nothing for a node already taken, so bonuses are never added twice. Example: a node
	 * with field 0 = 5 and field 6 = 1 adds 5 to stats[0] and 1 to the owner's maxCombo. Each
	 * non-negative id in field 5 becomes a new Item for the owner, and updateStats runs after all
	 * changes.
	 */
	public void unlock( int index )
	{
		if ( !unlocked[ index ] )
			return;
		unlocked[ index ] = false;
		stats[ 0 ] += skillData[ treeId ][ index ][ 0 ][ 0 ];
		stats[ 1 ] += skillData[ treeId ][ index ][ 1 ][ 0 ];
		stats[ 3 ] += skillData[ treeId ][ index ][ 3 ][ 0 ];
		stats[ 4 ] += skillData[ treeId ][ index ][ 4 ][ 0 ];
		stats[ 2 ] += skillData[ treeId ][ index ][ 2 ][ 0 ];
		for ( int i = 0 ; i < skillData[ treeId ][ index ][ 5 ].length ; i++ )
		{
			final short id = skillData[ treeId ][ index ][ 5 ][ i ];
			if ( id >= 0 )
			{
				final Item item = new Item( id );
				owner.addItem( item );
			}
		}
		owner.maxCombo += skillData[ treeId ][ index ][ 6 ][ 0 ];
		owner.updateStats();
	}

	public int getPrerequisite( int index , int count )
	{
		// Stored ids are one-based: 0 gives -1, meaning no prerequisite, and 48 gives node 47.
		return( skillData[ treeId ][ index ][ 7 ][ count ] - 1 );
	}

	/**
	 * Writes a byte tree id, a short node count, an int cursor, one boolean per node, an int stats
	 * length and then each stat; load must read in exactly this order.
	 */
	public void save( DataOutputStream dos ) throws IOException
	{
		dos.writeByte( treeId );
		dos.writeShort( unlocked.length );
		dos.writeInt( cursor );
		for ( int i = 0 ; i < unlocked.length ; i++ )
		{
			dos.writeBoolean( unlocked[ i ] );
		}
		dos.writeInt( stats.length );
		for ( int i = 0 ; i < stats.length ; i++ )
		{
			dos.writeInt( stats[ i ] );
		}
	}

	/**
	 * Reads the save layout back, replacing the flag and stats arrays; bonuses, items and maxCombo
	 * are not re-applied to the owner here.
	 */
	public void load( DataInputStream dis ) throws IOException
	{
		treeId = dis.readByte();
		unlocked = new boolean[ dis.readShort() ];
		cursor = dis.readInt();
		for ( int i = 0 ; i < unlocked.length ; i++ )
		{
			unlocked[ i ] = dis.readBoolean();
		}
		stats = new int[ dis.readInt() ];
		for ( int i = 0 ; i < stats.length ; i++ )
		{
			stats[ i ] = dis.readInt();
		}
	}
}
