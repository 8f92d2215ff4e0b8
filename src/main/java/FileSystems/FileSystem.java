package FileSystems;

/**
 * A file system found on a disk, and the sectors it takes.
 */
public class FileSystem
{
	private final long __StartingSector;
	private final long __SectorCount;

	/**
	 * Both values are in sectors and are kept as given.
	 */
	public FileSystem(long startingSector, long sectorCount)
	{
		__StartingSector = startingSector;
		__SectorCount = sectorCount;
	}

	public long StartingSector()
	{
		return __StartingSector;
	}

	public long SectorCount()
	{
		return __SectorCount;
	}
}
