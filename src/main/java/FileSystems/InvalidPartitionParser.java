package FileSystems;

import ATADevices.ATADisk;

/**
 * An invalid partition holds no file system.
 */
public class InvalidPartitionParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition)
	{
		// Always null, whatever the disk or partition holds.
		return null;
	}
}
