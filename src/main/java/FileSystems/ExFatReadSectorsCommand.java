/*
 * Serves a sector read from a file inside an exFAT volume instead of the raw disk. run turns the
 * command's LBA and sector count into a byte offset and length, reads them from the file into a
 * copy buffer and publishes that buffer as __Result. On success the status comes from the disk's
 * last read result. When the offset has no cluster it becomes a zero-data timeout error, and for
 * any other exception it is built from that exception.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatReadSectorsCommand extends ReadSectorsCommand
{	
	private final FsFile __File;
	
	@Override
	public void run()
	{
		CopyBuffer copyBuffer = null;
		
		try
		{
			int allocationCount = DetermineBufferAllocationCount();
			copyBuffer = GetCopyBuffer(allocationCount);
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteCritical(ex);
			return;
		}
		
		__Result = copyBuffer;
		
		// Postponed until the read settles; every path below replaces it.
		SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
		copyBuffer.Setup(res, 0);
			
		// Sectors are 512 bytes: LBA 10 with 8 sectors reads 4096 bytes starting at byte 5120 of
		// the file.
		int readSize = __LBCount * 512;		
		long offset = __LBA * 512L;		
		ByteBuffer buffer = copyBuffer.Buffer();
			
		try
		{
			buffer.position(0);					
			// Holds the buffer's monitor during the read and reset; clear only resets position and
			// limit, so the data read stays for the consumer.
			synchronized (buffer)
			{
				__File.read(offset, buffer, readSize);

				if (buffer != null)
				{	
					buffer.clear();
				}
			}
			
			copyBuffer.SetResultAndSize(__Disk.LastReadResult(), readSize);
		} 
		catch (ExFatCantGetClusterForOffsetException e)
		{
			AtolaLogger.WriteError(e);
			res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, 1, ATAStatus.ErrorStatus());
			copyBuffer.Setup(res, 0);
			
			__Result = copyBuffer;
		}
		catch (Exception e)
		{
			AtolaLogger.WriteError(e);
			
			res = new SCSIResultWithData(e);			
			copyBuffer.Setup(res, 0);
			
			__Result = copyBuffer;
			
			synchronized (buffer)
			{
				if (buffer != null)
				{
					buffer.clear();
				}
			}			
		}		
	}
	
	public ExFatReadSectorsCommand(ATADisk device, FsFile file, boolean useAtaDiskMode)
	{
		super(device, useAtaDiskMode);
		
		__File = file;
	}
}
