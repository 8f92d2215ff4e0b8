package Common;

public final class Enums
{
	public enum SCSIResult
	{
		/**
		 * Read and write commands set only scsiOk, scsiError or scsiTimeout.
		 */
		scsiOk, scsiError, scsiTimeout, scsiAborted, Postponed, sourcePowerOff, targetPowerOff
	}

	/**
	 * Result of waiting on the device.
	 */
	public enum ATAResult
	{
		Ok, Timeout
	}
}
