/*
 * Holds a command's outcome. The result kind and transfer size are fixed at construction; the ATA
 * status and error bytes are added later through SetStatus. Create sets only those two and leaves
 * the command code and counts at zero. The other constructors add the raw command code, an
 * exception, or the LBA and command time.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * Result of a SCSI command with what it transferred and the ATA status it ended with.
 */
public class SCSIResultWithData
{
	private final SCSIResult __SCSIResult;
	private final int __TransferSize;
	private int __CommandResult;
	private long __LBA;
	private int __LBCount;
	private long __CommandTime;
	private Exception __Exception;
	private byte __Status;
	private byte __Error;

	public static SCSIResultWithData Create(SCSIResult result, int transferSize)
	{
		return new SCSIResultWithData(result, transferSize, 0, 0);
	}

	public SCSIResultWithData(SCSIResult result, int transferSize, int commandResult, int LBCount)
	{
		__SCSIResult = result;
		__TransferSize = transferSize;
		__CommandResult = commandResult;
		__LBCount = LBCount;
	}

	public SCSIResultWithData(Exception exception)
	{
		this(SCSIResult.scsiError, 0, 0, 0);
		__Exception = exception;
	}

	public SCSIResultWithData(SCSIResult result, int transferSize, long LBA, int LBCount, long commandTime)
	{
		this(result, transferSize, 0, LBCount);
		__LBA = LBA;
		__CommandTime = commandTime;
	}

	/**
	 * ReadSectorsCommand calls this for failed reads with the decoded registers.
	 */
	public void SetStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
	}

	public SCSIResult SCSIResult()
	{
		return __SCSIResult;
	}
}
