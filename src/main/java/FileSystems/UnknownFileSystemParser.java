package FileSystems;

import ATADevices.ATADisk;

/**
 * A file system of a kind not known here: only its sectors.
 */
public class UnknownFileSystemParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition)
	{
		// Keeps only the partition's extent; the disk is never read.
		return new FileSystem(partition.StartingSector(), partition.SectorCount());
	}
}
