/*
 * Disk-side enums; IOMode.DMA sets the useDMA flag in ReadSectorsCommand.
 */
package ATADevices;

public final class Enums
{
	public enum IOMode
	{
		DMA
	}

	public enum ATADiskMode
	{
	}

	public enum ReadingState
	{
	}

	public enum ATADeviceLocation
	{
	}
}
