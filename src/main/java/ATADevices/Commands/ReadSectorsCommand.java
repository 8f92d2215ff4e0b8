/*
 * Runs one sector read. run allocates a copy buffer big enough for the sectors and hands a slice
 * of it to the disk's DoReadSectors. It then decodes the returned code into an ATA status and a
 * SCSI result, stores both in the buffer, and reports the result to the disk as its last read. The
 * parameters come from Set, which the factory calls before run. Result stays null until run gets a
 * buffer.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

/**
 * Reads sectors of a disk into a copy buffer, which is its result.
 */
public class ReadSectorsCommand implements Runnable
{
	protected final ATADisk __Disk;
	protected final boolean __UseAtaDiskMode;
	protected long __LBA;
	protected int __LBCount;
	protected IOMode __Mode;
	protected int __Timeout;
	protected boolean __UseReadLong;
	protected int __AllocationCount;
	/**
	 * Null before run, and still null after run if allocation failed.
	 */
	protected CopyBuffer __Result;

	public ReadSectorsCommand(ATADisk disk, boolean useAtaDiskMode)
	{
		__Disk = disk;
		__UseAtaDiskMode = useAtaDiskMode;
	}

	public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
	{
		__LBA = LBA;
		__LBCount = LBCount;
		__Mode = mode;
		__Timeout = timeout;
		__UseReadLong = useReadLong;
		__AllocationCount = allocationCount;
	}

	public CopyBuffer Result()
	{
		return __Result;
	}

	/**
	 * Allocation units enough for the sectors, and at least the count asked for.
	 */
	protected int DetermineBufferAllocationCount()
	{
		long size = __LBCount * 512L;
		return (int) Math.max(__AllocationCount, (size + CopyBufferManager.ALLOCATION_UNIT_SIZE - 1) / CopyBufferManager.ALLOCATION_UNIT_SIZE);
	}

	protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
	{
		return CopyBufferManager.Instance().Allocate(allocationCount);
	}

	/**
	 * Records a failure with zero transfer and size, keeping the raw device code and the status
	 * and error registers.
	 */
	protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult, ATAStatus status)
	{
		SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
		res.SetStatus(status.StatusByte(), status.ErrorByte());
		copyBuffer.SetResultAndSize(res, 0);
		return res;
	}

	@Override
	public void run()
	{
		try
		{
			// On failure the error is logged and run returns without updating the disk's last read
			// result.
			__Result = GetCopyBuffer(DetermineBufferAllocationCount());
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteCritical(ex);
			return;
		}

		// The allocation count covers readSize, so the slice from index 0 cannot run past the
		// buffer.
		int readSize = __LBCount * 512;
		int result = __Disk.DoReadSectors(__Result.Buffer().slice(0, readSize), __Disk.DeviceHandle(), __Disk.LBA48Supported(), __Mode == IOMode.DMA, __LBA, __LBCount, __Timeout);

		// Example: code 0x0451 gives status 0x51 with the ERR bit set and error 0x04, hence
		// scsiError. A set 0x10000 bit wins as timeout even when ERR is also set.
		ATAStatus status = ATAStatus.Create((byte) (result & 255), (byte) (result >> 8));
		SCSIResult scsiResult = SCSIResult.scsiOk;
		if ((result & 0x10000) != 0)
		{
			scsiResult = SCSIResult.scsiTimeout;
		}
		else if (result < 0 || status.Error)
		{
			scsiResult = SCSIResult.scsiError;
		}

		if (scsiResult == SCSIResult.scsiOk)
		{
			// On success, the transfer size and the data size are both the full sector byte count.
			__Result.SetResultAndSize(SCSIResultWithData.Create(scsiResult, readSize), readSize);
		}
		else
		{
			SetZeroDataResult(__Result, scsiResult, result, status);
		}

		__Disk.SetLastReadResult(scsiResult);
	}
}
