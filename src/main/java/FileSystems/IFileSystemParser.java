/*
 * Contract for building a FileSystem from one partition of an ATADisk; reading the disk may throw
 * ATADeviceException.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

public interface IFileSystemParser
{
	FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException;
}
