/*
 * Stand-in for a disk on the imaging hardware, which is not part of this project: an ATADisk over a disk image file on
 * this machine, sector n being bytes n * 512 to n * 512 + 511 of the file. The device's other operations are plain.
 */
package ATADevices;

import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.ReadingState;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import Communication.IBlockReceivedListener;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

public class ImageFileDisk extends ATADisk
{
	/**
	 * DRDY, DSC and ERR with IDNF (no such sector), and with UNC (unreadable).
	 */
	private static final int NO_SUCH_SECTOR = 0x51 | 0x10 << 8;
	private static final int UNREADABLE = 0x51 | 0x40 << 8;

	private final Path __Path;
	private final FileChannel __Channel;
	private final long __SectorCount;
	private int __Handle = 1;

	public ImageFileDisk(String path) throws IOException
	{
		super(null, null, 0, null, false);
		__Path = Paths.get(path);
		__Channel = FileChannel.open(__Path, StandardOpenOption.READ, StandardOpenOption.WRITE);
		__SectorCount = __Channel.size() / 512;
	}

	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
	{
		if (LBA < 0 || LBA + LBCount > __SectorCount)
		{
			return NO_SUCH_SECTOR;
		}

		try
		{
			while (buffer.hasRemaining())
			{
				__Channel.read(buffer, LBA * 512 + buffer.position());
			}
			return 0;
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return UNREADABLE;
		}
	}

	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
	{
		if (LBA < 0 || LBA + LBCount > __SectorCount)
		{
			return 1;
		}

		try
		{
			while (buffer.hasRemaining())
			{
				__Channel.write(buffer, LBA * 512 + buffer.position());
			}
			return 0;
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return 1;
		}
	}

	@Override
	public long SectorCount()
	{
		return __SectorCount;
	}

	@Override
	public int DeviceHandle()
	{
		return __Handle;
	}

	@Override
	public int OpenDevice(boolean readMode, boolean writeMode)
	{
		return __Handle;
	}

	@Override
	public void Close(int deviceId)
	{
		try
		{
			__Channel.close();
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}
		__Handle = -1;
	}

	@Override
	public ATAResult WaitRDY(int millis)
	{
		return ATAResult.Ok;
	}

	@Override
	public SCSIResult GetPowerOnChannel()
	{
		return SCSIResult.scsiOk;
	}

	@Override
	public boolean LBA48Supported()
	{
		return true;
	}

	@Override
	public String Model()
	{
		return __Path.getFileName().toString();
	}

	@Override
	public String SerialNumber()
	{
		return __Path.getFileName().toString();
	}

	@Override
	public String ToModelString()
	{
		return Model();
	}

	@Override public String FirmwareRevision() { return ""; }
	@Override public void SetPower(boolean value) { }
	@Override public void Uninstall() { }
	@Override public boolean IsInImagingSourceToTargetMode() { return false; }
	@Override public ChecksumCollection GetHashSetStandardMode() { return null; }
	@Override public void ClearByteBufferUsageMode() { }
	@Override public BlockWithData GetLastSectorForHexViewer() { return null; }
	@Override public boolean IsReadInCacheThread() { return false; }
	@Override public void SetControllers(ATAController[] controllers) { }
	@Override public void AddSectorsToWrite(Block block, CopyBuffer copyBuffer) { }
	@Override public int ImagingUnitTargetCount() { return 0; }
	@Override public int ImagingTotalAllocationCount() { return 0; }
	@Override public byte ImagingTargetMask() { return 0; }
	@Override public void FreeAllCopyBuffers() { }
	@Override public void DisableSignatureFinder() { }
	@Override public void EnableSignatureFinder(byte[] signatureTree) { }
	@Override public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) { }
	@Override public boolean MustUnreadableSectorsBeWritten() { return false; }
	@Override public boolean IsInImagingSourceToHostMode() { return false; }
	@Override public boolean IsInAnyImagingMode() { return false; }
	@Override public boolean IsInByteBufferUsageMode() { return false; }
	@Override public void SetByteBufferUsageMode() { }
	@Override public void Stop() { }
	@Override public void SetWritingMode(boolean value) { }
	@Override public IBlockReceivedListener BlockReadInCacheListener() { return null; }
	@Override public void SetBlockReadInCacheListener(IBlockReceivedListener listener) { }
	@Override public Map<Long, Integer> FlushSignatureFinderResults() { return null; }
	@Override public SCSIWritingResultSet FlushDiskToDiskCopyModeState() { return null; }
	@Override public void ChangeDiskMode(EnumSet<ATADiskMode> modes) { }
	@Override public ChecksumCollection GetChecksumCalculationState() { return null; }
	@Override public void UpdateChecksumCalculationState(byte[][] checksumStates) { }
	@Override public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) { }
	@Override public void SetImagingTargetMask(byte targetMask) { }
	@Override public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateHash, byte calculatorsCount, ArrayList<HashType> hashTypes) { }
	@Override public ATADisk[] GetTargetDisks(byte imagingTargetMask) { return new ATADisk[0]; }
	@Override public ReadingState WaitReadingWithRarePowerChecks() { return null; }
	@Override public boolean IsLocked() { return false; }
	@Override public Object ChannelCommandLock() { return this; }
	@Override public short CommandSet83() { return 0; }
	@Override public short UltraDMA() { return 0; }
	@Override public short SectorsPerTrackCount() { return 0; }
	@Override public short HeadCount() { return 0; }
	@Override public short CylinderCount() { return 0; }
	@Override public boolean SCTSupported() { return false; }
	@Override public ATAStatus ReadStatus() { return ATAStatus.Create((byte) 0x50, (byte) 0); }
	@Override public ATAStatus ReadStatusImmediate() { return ReadStatus(); }
	@Override public boolean IsBusy() { return false; }
}
