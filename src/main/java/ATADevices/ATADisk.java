/*
 * Abstract base for a disk whose reads and writes are command objects. ReadSectors, WriteSectors
 * and PlanReadingInCache ask the current IReadWriteCommandFactory for a command and run it on the
 * calling thread. Each command calls back into the subclass's DoReadSectors or DoWriteSectors and
 * records its outcome with SetLastReadResult or SetLastWriteResult. Planned reads wait in a read
 * cache keyed by starting LBA; every access to it synchronizes on the map. PerformReadingInCache
 * runs them and TakeBlockFromReadCache hands them out. The abort flag is volatile, so a set or
 * clear on one thread is seen by IsAborted on another.
 */
package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;

import Common.ATAStatus;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Communication.IBlockReceivedListener;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ATA disk on the imaging hardware. It reads and writes its sectors through commands that its command factory
 * makes (the disk itself at first), keeps planned reads in a read cache, and remembers its last read and write
 * results and whether its current operation is aborted. The device operations are the hardware's.
 */
public abstract class ATADisk implements IReadWriteCommandFactory
{
	/**
	 * Milliseconds for WaitBeforeReadWrite, since WaitRDY takes millis; also passed as the timeout
	 * of the byte-array WriteSectors overload.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	private final ATAChannel __Channel;
	private final ATADeviceLocation __Location;
	private final int __OSDeviceId;
	/**
	 * Not final, because UpdateIdentifyData replaces the whole array.
	 */
	private byte[] __IdentifyData;
	private final boolean __IsTarget;
	/**
	 * Starts as this disk; SetCommandFactory swaps it, and every read and write path here builds
	 * its command through whatever factory is set at that moment.
	 */
	private IReadWriteCommandFactory __CommandFactory;
	/**
	 * Keyed by starting LBA only, so a later plan at the same LBA replaces the earlier command;
	 * insertion order sets the order in which PerformReadingInCache runs reads.
	 */
	private final LinkedHashMap<Long, ReadSectorsCommand> __ReadCache = new LinkedHashMap<Long, ReadSectorsCommand>();
	/**
	 * Both last results start as scsiOk with zero transfer, so they are never null before the
	 * first command runs.
	 */
	private SCSIResultWithData __LastReadResult = SCSIResultWithData.Create(SCSIResult.scsiOk, 0);
	private SCSIResultWithData __LastWriteResult = SCSIResultWithData.Create(SCSIResult.scsiOk, 0);
	private volatile boolean __Aborted;

	public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean isTarget)
	{
		__Channel = channel;
		__Location = location;
		__OSDeviceId = osDeviceId;
		__IdentifyData = identifyData;
		__IsTarget = isTarget;
		__CommandFactory = this;
	}

	public ATAChannel Channel()
	{
		return __Channel;
	}

	public ATADeviceLocation Location()
	{
		return __Location;
	}

	public int OSDeviceId()
	{
		return __OSDeviceId;
	}

	public byte[] IdentifyData()
	{
		return __IdentifyData;
	}

	public void UpdateIdentifyData(byte[] identifyData)
	{
		__IdentifyData = identifyData;
	}

	public boolean IsTarget()
	{
		return __IsTarget;
	}

	public IReadWriteCommandFactory GetCommandFactory()
	{
		return __CommandFactory;
	}

	public void SetCommandFactory(IReadWriteCommandFactory factory)
	{
		__CommandFactory = factory;
	}

	/**
	 * Default factory method: the command is bound to this disk and given its parameters through
	 * Set, but is not run here.
	 */
	public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
	{
		ReadSectorsCommand command = new ReadSectorsCommand(this, useAtaDiskMode);
		command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
		return command;
	}

	/**
	 * Write commands are only built here; the caller runs them and reads their result.
	 */
	public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		return new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
	}

	public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
	{
		return new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
	}

	/**
	 * Reads the sectors into a copy buffer; a failed read shows in the buffer's result.
	 */
	public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useAtaDiskMode, boolean useReadLong) throws ATADeviceException
	{
		ReadSectorsCommand command = __CommandFactory.CreateReadSectorsCommand(useAtaDiskMode, LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
		command.run();
		// run leaves the result null only when no copy buffer could be allocated, so this turns an
		// allocation failure into an exception. A device error instead returns a buffer whose
		// result is scsiError or scsiTimeout. The buffer is not freed or cached here and stays
		// counted in CopyBufferManager until the caller frees it.
		if (command.Result() == null)
		{
			throw new ATADeviceException("No copy buffer to read " + LBCount + " sectors at LBA " + LBA);
		}

		return command.Result();
	}

	/**
	 * Asks for at least one allocation unit, with disk mode on and read-long off; the command
	 * grows the count to fit LBCount.
	 */
	public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
	{
		return ReadSectors(1, LBA, LBCount, mode, timeOut, true, false);
	}

	/**
	 * Same as the overload above, but disk mode is off and the caller chooses the minimum
	 * allocation count.
	 */
	public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut, int allocationCount) throws ATADeviceException
	{
		return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, false, false);
	}

	public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
	{
		WriteSectorsCommand command = __CommandFactory.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
		command.run();
		// Never null after run: an allocation failure or an unknown device code gives scsiError,
		// code 2 gives scsiTimeout.
		return command.Result();
	}

	public SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
	{
		// Same as the copy-buffer overload, but the timeout is always DEFAULT_TIMEOUT.
		WriteSectorsCommand command = __CommandFactory.CreateWriteSectorsCommand(byteData, LBA, LBCount, DEFAULT_TIMEOUT);
		command.run();
		return command.Result();
	}

	/**
	 * Queues a read of the sectors in the read cache, made by the current command factory; it runs at once when
	 * runImmediately, else in PerformReadingInCache.
	 *
	 * @return false when the read ran at once and got no copy buffer
	 */
	public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
	{
		// Planned reads always use disk mode, whatever the other ReadSectors overloads pass.
		ReadSectorsCommand command = __CommandFactory.CreateReadSectorsCommand(true, LBA, LBCount, mode, timeout, useReadLong, allocationCount);
		if (runImmediately)
		{
			command.run();
			// Only an allocation failure keeps an immediate read out of the cache; a read that hit
			// a device error still has a buffer and is cached.
			if (command.Result() == null)
			{
				return false;
			}
		}

		// Locking the map keeps this put from interleaving with the iteration in
		// PerformReadingInCache or ClearCaches.
		synchronized (__ReadCache)
		{
			__ReadCache.put(LBA, command);
		}
		return true;
	}

	public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong)
	{
		return PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong, 1);
	}

	/**
	 * Runs, in planning order, each cached read that has no buffer yet, while holding the cache
	 * lock, so takes and clears wait until the last read ends. A read whose allocation fails keeps
	 * a null result and is tried again on the next call. The timeOut argument is not passed on;
	 * each command keeps the timeout it was planned with.
	 */
	public void PerformReadingInCache(int timeOut)
	{
		synchronized (__ReadCache)
		{
			for (ReadSectorsCommand command : __ReadCache.values())
			{
				if (command.Result() == null)
				{
					command.run();
				}
			}
		}
	}

	/**
	 * Hands out the copy buffer read for the block, or null when no read of it is in the cache.
	 */
	public CopyBuffer TakeBlockFromReadCache(Block block)
	{
		synchronized (__ReadCache)
		{
			// Only block.LBA() is matched, not its count. The entry is removed even when its read
			// never ran, in which case null is returned. After removal, ClearCaches no longer
			// frees the buffer.
			ReadSectorsCommand command = __ReadCache.remove(block.LBA());
			return command == null ? null : command.Result();
		}
	}

	public void ClearCaches()
	{
		synchronized (__ReadCache)
		{
			for (ReadSectorsCommand command : __ReadCache.values())
			{
				// Free ignores null, so reads that were planned but never run are simply dropped.
				CopyBufferManager.Instance().Free(command.Result());
			}
			__ReadCache.clear();
		}
	}

	public SCSIResultWithData LastReadResult()
	{
		return __LastReadResult;
	}

	public SCSIResultWithData LastWriteResult()
	{
		return __LastWriteResult;
	}

	/**
	 * Only the result kind is kept, with a zero transfer size; the commands call this at the end
	 * of each run.
	 */
	public void SetLastReadResult(SCSIResult result)
	{
		__LastReadResult = SCSIResultWithData.Create(result, 0);
	}

	public void SetLastWriteResult(SCSIResult result)
	{
		__LastWriteResult = SCSIResultWithData.Create(result, 0);
	}

	/**
	 * Only sets the volatile flag read by IsAborted; CancelAbortCurrentOperation clears it.
	 */
	public void AbortCurrentOperation()
	{
		__Aborted = true;
	}

	public boolean IsAborted()
	{
		return __Aborted;
	}

	public void CancelAbortCurrentOperation()
	{
		__Aborted = false;
	}

	/**
	 * Waits until the device is ready for a read or a write.
	 */
	public ATAResult WaitBeforeReadWrite()
	{
		return WaitRDY(DEFAULT_TIMEOUT);
	}

	/**
	 * Reads the sectors into the buffer (position 0 to its limit).
	 *
	 * @return 0 on success; else the status in bits 0-7 and the error in bits 8-15, and 0x10000 on a timeout
	 */
	public abstract int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout);

	/**
	 * Writes the buffer (position 0 to its limit) to the sectors.
	 *
	 * @return 0 on success, 2 on a timeout, another value on an error
	 */
	public abstract int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount);

	public abstract long SectorCount();

	/**
	 * Negative once the device is closed.
	 */
	public abstract int DeviceHandle();

	public abstract int OpenDevice(boolean readMode, boolean writeMode);

	public abstract void Close(int deviceId);

	public abstract ATAResult WaitRDY(int millis);

	public abstract void SetPower(boolean value);

	public abstract void Uninstall();

	public abstract boolean IsInImagingSourceToTargetMode();

	public abstract ChecksumCollection GetHashSetStandardMode();

	public abstract void ClearByteBufferUsageMode();

	public abstract BlockWithData GetLastSectorForHexViewer();

	public abstract boolean IsReadInCacheThread();

	public abstract void SetControllers(ATAController[] controllers);

	public abstract void AddSectorsToWrite(Block block, CopyBuffer copyBuffer);

	public abstract int ImagingUnitTargetCount();

	public abstract int ImagingTotalAllocationCount();

	public abstract byte ImagingTargetMask();

	public abstract void FreeAllCopyBuffers();

	public abstract void DisableSignatureFinder();

	public abstract void EnableSignatureFinder(byte[] signatureTree);

	public abstract void ChangeDiskToDiskCopyUnreadablePattern(String pattern);

	public abstract boolean MustUnreadableSectorsBeWritten();

	public abstract String ToModelString();

	public abstract String FirmwareRevision();

	public abstract String Model();

	public abstract String SerialNumber();

	public abstract SCSIResult GetPowerOnChannel();

	public abstract boolean IsInImagingSourceToHostMode();

	public abstract boolean IsInAnyImagingMode();

	public abstract boolean IsInByteBufferUsageMode();

	public abstract void SetByteBufferUsageMode();

	public abstract void Stop();

	public abstract void SetWritingMode(boolean value);

	public abstract IBlockReceivedListener BlockReadInCacheListener();

	public abstract void SetBlockReadInCacheListener(IBlockReceivedListener listener);

	public abstract Map<Long, Integer> FlushSignatureFinderResults();

	public abstract SCSIWritingResultSet FlushDiskToDiskCopyModeState();

	public abstract void ChangeDiskMode(EnumSet<ATADiskMode> modes);

	public abstract ChecksumCollection GetChecksumCalculationState();

	public abstract void UpdateChecksumCalculationState(byte[][] checksumStates);

	public abstract void RemoveBlockFromSectorsToWrite(long LBA, int LBCount);

	public abstract void SetImagingTargetMask(byte targetMask);

	public abstract void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateHash, byte calculatorsCount, ArrayList<HashType> hashTypes);

	public abstract ATADisk[] GetTargetDisks(byte imagingTargetMask);

	public abstract ReadingState WaitReadingWithRarePowerChecks();

	public abstract boolean IsLocked();

	public abstract Object ChannelCommandLock();

	public abstract short CommandSet83();

	public abstract short UltraDMA();

	public abstract short SectorsPerTrackCount();

	public abstract short HeadCount();

	public abstract short CylinderCount();

	public abstract boolean SCTSupported();

	public abstract boolean LBA48Supported();

	public abstract ATAStatus ReadStatus();

	public abstract ATAStatus ReadStatusImmediate();

	public abstract boolean IsBusy();
}
