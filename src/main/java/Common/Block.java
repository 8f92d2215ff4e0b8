package Common;

/**
 * A run of sectors on a disk.
 */
public class Block
{
	private final long __LBA;
	private final long __LBCount;

	/**
	 * LBCount is a long, while disk reads and writes take an int count.
	 */
	public Block(long LBA, long LBCount)
	{
		__LBA = LBA;
		__LBCount = LBCount;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long LBCount()
	{
		return __LBCount;
	}
}
