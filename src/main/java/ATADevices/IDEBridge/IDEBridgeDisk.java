/*
 * Abstract ATADisk subclass that only forwards its constructor arguments; every device operation
 * stays abstract.
 */
package ATADevices.IDEBridge;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;

public abstract class IDEBridgeDisk extends ATADisk
{
	public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean isTarget)
	{
		super(channel, location, osDeviceId, identifyData, isTarget);
	}
}
