/*
 * Abstract ATADisk subclass that only forwards its constructor arguments; every device operation
 * stays abstract.
 */
package ATADevices.USB;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;

public abstract class USBDevice extends ATADisk
{
	public USBDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean isTarget)
	{
		super(channel, location, osDeviceId, identifyData, isTarget);
	}
}
