/*
 * Writes sectors into a file inside an exFAT volume. run turns the LBA and sector count into a
 * byte offset and length and writes the data (from a byte array, copy buffer or direct buffer)
 * through the file object. It times the write, then asks the image object to update its file size.
 * Every constructor casts the device to ExFatImageFile, so any other device type fails with
 * ClassCastException.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ExFatWriteSectorsCommand extends WriteSectorsCommand
{
	FsFile __File;
	/**
	 * The same object as the device, seen as the image file so its size can be refreshed after
	 * each write.
	 */
	ExFatImageFile __ImgFileObj;
	/**
	 * True only for the byte-array constructor, which makes GetByteBuffer copy that array.
	 */
	boolean __UseByteData;
	Stopwatch __Stopwatch;	
	
	@Override
	public void run()
	{	
		// Stays in place until the write finishes or fails.
		__Result = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
		
		// LBA 100 with 8 sectors writes 4096 bytes at byte offset 51,200.
		long offset = __LBA * 512L;
		int transferSize = __LBCount * 512;        

		ByteBuffer buffer = null;

		try
		{        	          	       
			buffer = GetByteBuffer();			

			long commandTime = 0;		
			// When a temporary common buffer comes back, the write takes its data instead of the
			// original buffer. The finally frees it only while UseCommonBufferInsteadNative holds.
			CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);

			synchronized (buffer) 
			{
				__Stopwatch.reset();
				__Stopwatch.start();	        
				try
				{
					__File.write(offset, tempCommonBuffer != null ? tempCommonBuffer.Buffer() : buffer, transferSize);
				}
				finally
				{
					if (UseCommonBufferInsteadNative())
					{
						if (tempCommonBuffer != null)
						{
							CopyBufferManager.Instance().Free(tempCommonBuffer);
						}
					}
				}				
				__Stopwatch.stop();
				commandTime = __Stopwatch.elapsed(TimeUnit.NANOSECONDS);

				// Runs after the write succeeds, so the image file's size follows what was
				// written.
				__ImgFileObj.ActualizeFileSize();

				if (buffer != null)
				{			
					buffer.clear();							
				} 
			}

	        // commandTime is in nanoseconds; dividing by 1000 passes microseconds.
	        __Result = new SCSIResultWithData(__Disk.LastWriteResult().SCSIResult(), transferSize, __LBA, __LBCount, commandTime / 1000);
		} 
		catch (Exception e)
		{
			AtolaLogger.WriteError(e);
			
	        // Any failure, including one from ActualizeFileSize, reports an error with the full
	        // transfer size.
	        __Result = SCSIResultWithData.Create(SCSIResult.scsiError, transferSize);
	        
	        synchronized (buffer)
	        {
	        	if (buffer != null)
	        	{
	        		buffer.clear();	        		
	        	}
	        }	
		}
	}	

	@Override
	protected ByteBuffer GetByteBuffer()
	{
		// Byte-array commands get a new direct buffer of the same length holding a copy of the
		// array; otherwise the base class supplies the buffer.
		if (__UseByteData)
		{
			ByteBuffer b = ByteBuffer.allocateDirect(__ByteData.length);
			b.put(__ByteData);
			
			return b;
		}
		
		return super.GetByteBuffer();
	}	    

	public ExFatWriteSectorsCommand(ATADisk device, FsFile file, byte[] byteData, long LBA, int LBCount)
	{
		super(device, byteData, LBA, LBCount, 10000);
		
		__File = file;
		__ImgFileObj = (ExFatImageFile)device;
		__UseByteData = true;		
		__Stopwatch = Stopwatch.createStarted();
	}
	
	public ExFatWriteSectorsCommand(ATADisk device, FsFile file, CopyBuffer copyBuffer, long LBA, int LBCount)
	{
		super(device, copyBuffer, LBA, LBCount, 10000);
		
		__File = file;
		__ImgFileObj = (ExFatImageFile)device;
		__UseByteData = false;				
		__Stopwatch = Stopwatch.createStarted();
	}
	
	/**
	 * Direct-buffer variant: clears the byte data and copy buffer so only byteBuffer is used;
	 * __UseByteData keeps its default of false.
	 */
	public ExFatWriteSectorsCommand(ATADisk device, FsFile file, ByteBuffer byteBuffer, long LBA, int LBCount)
	{
		super(device, byteBuffer, LBA, LBCount, 10000);				
		
		__File = file;
		__ImgFileObj = (ExFatImageFile)device;
		__ByteData = null;
		__CopyBuffer = null;
		__DirectByteBuffer = byteBuffer;
		__Stopwatch = Stopwatch.createStarted();
	}
}
