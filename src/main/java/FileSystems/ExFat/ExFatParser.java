/*
 * Builds an ExFat on the partition and reads its boot sector at the partition's starting sector.
 * Any IOException becomes an ATADeviceException that keeps only the message.
 */
package FileSystems.ExFat;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;

import java.io.IOException;

public class ExFatParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException
	{
		ExFat exFat = new ExFat(disk, partition);
		try
		{
			exFat.ReadBootSector(partition.StartingSector());
		}
		catch (IOException ex)
		{
			throw new ATADeviceException(ex.getMessage());
		}

		return exFat;
	}
}
