/*
 * Runs one sector write. run takes the data source its constructor set and copies heap data into a
 * temporary copy buffer. It passes the first LBCount*512 bytes to DoWriteSectors, maps the return
 * code to a SCSI result, then frees only the temporary buffer. The caller's copy buffer or byte
 * buffer stays the caller's. The result is recorded on the disk and kept for Result.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes data, given as bytes, a copy buffer or a byte buffer, to sectors of a disk.
 */
public class WriteSectorsCommand implements Runnable
{
	protected final ATADisk __Disk;
	protected final long __LBA;
	protected final int __LBCount;
	protected final int __Timeout;
	/**
	 * Each public constructor sets exactly one of these three data sources.
	 */
	protected byte[] __ByteData;
	protected CopyBuffer __CopyBuffer;
	protected ByteBuffer __DirectByteBuffer;
	protected SCSIResultWithData __Result;

	private WriteSectorsCommand(ATADisk disk, long LBA, int LBCount, int timeout)
	{
		__Disk = disk;
		__LBA = LBA;
		__LBCount = LBCount;
		__Timeout = timeout;
	}

	public WriteSectorsCommand(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout)
	{
		this(disk, LBA, LBCount, timeout);
		__ByteData = byteData;
	}

	public WriteSectorsCommand(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		this(disk, LBA, LBCount, timeout);
		__CopyBuffer = copyBuffer;
	}

	public WriteSectorsCommand(ATADisk disk, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)
	{
		this(disk, LBA, LBCount, timeout);
		__DirectByteBuffer = byteBuffer;
	}

	public SCSIResultWithData Result()
	{
		return __Result;
	}

	/**
	 * The byte array comes first, then the copy buffer, then the byte buffer; only one is set.
	 */
	protected ByteBuffer GetByteBuffer()
	{
		if (__ByteData != null)
		{
			return ByteBuffer.wrap(__ByteData);
		}

		return __CopyBuffer != null ? __CopyBuffer.Buffer() : __DirectByteBuffer;
	}

	/**
	 * Whether the data is not in a direct buffer, and so goes to the device through a copy buffer.
	 */
	protected boolean UseCommonBufferInsteadNative()
	{
		// Copy buffers are always direct, so only byte arrays and heap byte buffers return true. A
		// 512-byte array, wrapped on the heap, is copied.
		return __CopyBuffer == null && (__DirectByteBuffer == null || !__DirectByteBuffer.isDirect());
	}

	/**
	 * A copy buffer holding the data when it is not in a direct buffer, else null.
	 */
	protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer buffer) throws CopyBufferAllocationException
	{
		if (buffer.isDirect())
		{
			return null;
		}

		int unit = CopyBufferManager.ALLOCATION_UNIT_SIZE;
		// Rounds the capacity up to whole units: a 512-byte array takes (512 + 65535) / 65536 = 1
		// unit.
		CopyBuffer copyBuffer = CopyBufferManager.Instance().Allocate((buffer.capacity() + unit - 1) / unit);
		// The duplicate is cleared, so the source's whole capacity is copied from index 0 and the
		// caller's position and limit are not moved. The final clear resets the copy buffer's
		// position.
		copyBuffer.Buffer().put(buffer.duplicate().clear()).clear();
		return copyBuffer;
	}

	@Override
	public void run()
	{
		// Starts as an error so that an allocation failure, or any device code other than 0 or 2,
		// ends as scsiError.
		SCSIResult scsiResult = SCSIResult.scsiError;
		CopyBuffer tempCommonBuffer = null;
		try
		{
			ByteBuffer buffer = GetByteBuffer();
			tempCommonBuffer = UseCommonBufferInsteadNative() ? AllocateTempCommonBufferIfNeeded(buffer) : null;
			// The source must hold at least LBCount*512 bytes from index 0, or the slice throws.
			ByteBuffer data = (tempCommonBuffer != null ? tempCommonBuffer.Buffer() : buffer).slice(0, __LBCount * 512);

			int result = __Disk.DoWriteSectors(data, __Disk.DeviceHandle(), __Disk.LBA48Supported(), __LBA, __LBCount);
			if (result == 0)
			{
				scsiResult = SCSIResult.scsiOk;
			}
			else if (result == 2)
			{
				scsiResult = SCSIResult.scsiTimeout;
			}
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteError(ex);
		}
		finally
		{
			// Runs even if the device call throws; Free ignores null when no temporary buffer was
			// needed.
			CopyBufferManager.Instance().Free(tempCommonBuffer);
		}

		__Disk.SetLastWriteResult(scsiResult);
		// Bytes are counted as transferred only on success.
		__Result = SCSIResultWithData.Create(scsiResult, scsiResult == SCSIResult.scsiOk ? __LBCount * 512 : 0);
	}
}
