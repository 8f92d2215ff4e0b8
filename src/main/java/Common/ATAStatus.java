package Common;

/**
 * The status and error registers of an ATA device.
 */
public class ATAStatus
{
	/**
	 * ERR is bit 0 of the status; Error comes from it alone, not the error register. ErrorStatus's
	 * 0x51 has it set.
	 */
	private static final int ERR = 0x01;

	private final byte __Status;
	private final byte __Error;

	public final boolean Error;

	private ATAStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
		Error = (status & ERR) != 0;
	}

	public static ATAStatus Create(byte status, byte error)
	{
		return new ATAStatus(status, error);
	}

	/**
	 * DRDY, DSC and ERR set; the command aborted (ABRT).
	 */
	public static ATAStatus ErrorStatus()
	{
		return new ATAStatus((byte) 0x51, (byte) 0x04);
	}

	public byte StatusByte()
	{
		return __Status;
	}

	public byte ErrorByte()
	{
		return __Error;
	}
}
