/*
 * Presents one file inside an exFAT volume on an underlying ATA disk as a disk of its own. The
 * constructor locates the volume. OpenOrCreateEmpty records a file name and opens the file if it
 * is in the root directory. CreateFromEmpty allocates the file when it was not found. The sector
 * command factories throw until a file is bound. Each read and write method temporarily installs
 * this object as the underlying disk's command factory, so that disk's own I/O path builds
 * commands tied to the file. Most other members forward straight to the underlying disk, and
 * several ATA-only operations throw UnsupportedOperationException.
 */
package FileSystems;

import ATADevices.ATAChannel;
import ATADevices.ATAController;
import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;
import ATADevices.IComplexDisk;
import ATADevices.IReadWriteCommandFactory;
import ATADevices.SCSIWritingResultSet;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Communication.IBlockReceivedListener;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileCreationException;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

public class ExFatImageFile extends ATADisk implements IComplexDisk
{
    /**
     * exFAT volume found once in the constructor. It is never null after construction, and
     * GetExFatOnDisk returns it directly for nested wrappers.
     */
    private final ExFat __ExFat;
    /**
     * Null until OpenOrCreateEmpty stores a name. CreateFromEmpty passes this stored name to the
     * volume, so the name must be set first.
     */
    private String __FileName;
    /**
     * Cached file length in bytes. It is refreshed only by OpenOrCreateEmpty, CreateFromEmpty,
     * CheckFile and ActualizeFileSize, not after writes.
     */
    private long __FileSize;
    /**
     * True from construction, and whenever the requested name is absent, until CreateFromEmpty
     * binds a file.
     */
    private boolean __NewFile;
    /**
     * The bound file. Null means no file, which HasFile reports and every command factory checks.
     * Created commands receive this reference.
     */
    private FsFile __File;
    /**
     * Physical disk that receives all forwarded calls and whose command factory is swapped during
     * reads and writes.
     */
    private final ATADisk __UnderlyingDisk;
    
    /**
     * Requires a bound file and a non-null buffer. The command gets this wrapper, the current
     * file, the data and the LBA range, while the timeout argument is not handed to it.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        if(HasFile())
        {
            if(copyBuffer == null)
                throw new IllegalArgumentException("copyBuffer");
                        
            return new ExFatWriteSectorsCommand(this, __File, copyBuffer, LBA, LBCount);
        }
        else
            throw new UnsupportedOperationException("File is not created!");
    }

    /**
     * Same contract as the CopyBuffer overload, with a raw byte array as the data source.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        if (HasFile())
        {
            if (byteData == null) throw new IllegalArgumentException("byteData");
                        
            return new ExFatWriteSectorsCommand(this, __File, byteData, LBA, LBCount);
        }
        else
            throw new UnsupportedOperationException("File is not created!");
    }

    /**
     * Same contract as the CopyBuffer overload, with a ByteBuffer as the data source.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)
    {
        if (HasFile())
        {
            if (byteBuffer == null) throw new IllegalArgumentException("copyBuffer");

            return new ExFatWriteSectorsCommand(this, __File, byteBuffer, LBA, LBCount);
        }
        else
            throw new UnsupportedOperationException("File is not created!");
    }

    /**
     * Builds an exFAT read command bound to the current file. Only useAtaDiskMode goes to the
     * constructor. The range, mode, timeout, read-long flag and allocation count are applied
     * afterwards through Set, before the command is returned.
     */
    public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        if (HasFile())
        {
            final ExFatReadSectorsCommand command =new ExFatReadSectorsCommand(this, __File, useAtaDiskMode);
            command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
            return command;
        }
        else
            throw new UnsupportedOperationException("File is not created!");
    }

    /**
     * Finds the single exFAT volume on a disk. An ExFatImageFile that already holds a volume
     * returns it without analysis. Otherwise the disk is analysed and the result must contain
     * exactly one file system, which must be exFAT with the required cluster size. Every other
     * outcome raises ExFATForeginFormatException.
     */
    public static ExFat GetExFatOnDisk(ATADisk disk) throws ATADeviceException, ExFATForeginFormatException
    {
        if(disk == null)
            throw new IllegalArgumentException("disk == null");

        // Reusing the cached volume avoids a second analysis of a disk that is itself an image
        // wrapper.
        if(disk instanceof ExFatImageFile)
            if(((ExFatImageFile) disk).__ExFat != null)
                return ((ExFatImageFile) disk).__ExFat;
        
        final FileSystemsWithBootRecords fsb=DiskAnalyzer.Analyze(disk, true);

        // Two or more file systems are rejected here. Zero is rejected by the final else branch.
        if(fsb.FileSystems().length > 1)
            throw new ExFATForeginFormatException("Device has more than one partition");

        if(fsb.FileSystems().length == 1)
        {
            final FileSystem fs =fsb.FileSystems()[0];
            
            try
            {
                // A single non-exFAT file system fails this cast. The ClassCastException is logged
                // and turned into a format exception.
                final ExFat exFat =(ExFat)fs;
                // The cluster size must be exactly 32 × 1024 × 1024 = 33,554,432 bytes. Any other
                // value is refused even though the volume is exFAT.
                if(exFat.FileSystem().getBootSector().getBytesPerCluster() != 32L * 1024L * 1024L)
                    throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");
                return exFat;
            } 
            catch(ClassCastException ex)
            {
                AtolaLogger.WriteError(ex);
                throw new ExFATForeginFormatException("No exFAT partition on disk");
            }
        }
        else
            throw new ExFATForeginFormatException("Device has no partitions");
    }

    /**
     * Looks up the name only in the root directory. If found, the file is bound and its length
     * cached. If not, the object returns to the no-file state and nothing is written to the
     * volume; allocation happens in CreateFromEmpty.
     */
    public void OpenOrCreateEmpty(String fileName) throws IOException, ATADeviceException
    {
        if(fileName == null)
            throw new IllegalArgumentException("fileName == null");
        
        __FileName = fileName;
        if(__ExFat.Root().hasEntry(__FileName))
        {
            // open existing file
            __File = __ExFat.Root().getEntry(__FileName).getFile();
            // Both library calls run before the length is read and before any command can be bound
            // to this file.
            __File.setCached();
             __File.readAllocatedChain();

            __FileSize = __File.getLength();
            __NewFile = false;
        }
        else
        {
            // Leaves __File null, so HasFile is false and the sector factories throw until
            // CreateFromEmpty succeeds.
            SetNewFile();
        }
    }


    /**
     * Shared reset used by the constructor and OpenOrCreateEmpty. It clears the file, zeroes the
     * cached size and marks the file as new.
     */
    private void SetNewFile()
    {
        __File = null;
        __FileSize = 0;
        __NewFile = true;
    }

    /**
     * Does nothing when a file is already bound. Otherwise it asks the volume for a file of the
     * stored name and size, then binds it and caches its real length.
     */
    public void CreateFromEmpty(long fileSize) throws IOException
    {
        if(!HasFile())
        {
            __File = __ExFat.GetOrCreateFile(__FileName, fileSize);
            __FileSize = __File.getLength();
            __NewFile = false;
            
            // If 1,048,576 bytes are requested and the file reports any other length, this throws.
            // __File stays assigned and __NewFile stays false, so HasFile is already true.
            if(__FileSize != fileSize)
                throw new ExFatFileCreationException("Requested size does not match actual size of created file!");
        }
    }


    /**
     * Returns the file length only when a file is bound and the name matches the stored one,
     * otherwise -1. With "a.img" open at 1,048,576 bytes, CheckFile("a.img") gives 1048576 and
     * CheckFile("b.img") gives -1. The cached size is refreshed in both cases.
     */
    public long CheckFile(String fileName)
    {
        if(fileName == null)
            throw new IllegalArgumentException("fileName == null");

        if(__File == null)
            return -1;
        
        __FileSize = __File.getLength();

        if (fileName.equals(__FileName))
            return __FileSize;
        else
            return -1;
    }

    /**
     * Requires a bound file; with __File null this dereferences null.
     */
    public void ActualizeFileSize() { __FileSize = __File.getLength(); }

    
    public boolean IsNewFile() { return  __NewFile; }

    public String FileName() { return  __FileName; }

    /**
    * Helper to determine if file was created already
    */
    public boolean HasFile() { return __File != null; }


    /**
     * Returns the cached value, which can lag behind the file after writes until CheckFile or
     * ActualizeFileSize runs.
     */
    public long GetFileSize() { return  __FileSize; }

    public ATADisk GetUnderlyingDisk() { return  __UnderlyingDisk; }


    /**
     * Registers under the physical disk's channel, location, OS id and identify data, then locates
     * the exFAT volume. Analysis failures propagate as exceptions. The object starts with no name
     * and no file.
     */
    public ExFatImageFile(ATADisk underlyingDisk) throws ATADeviceException, IOException
    {
        super(underlyingDisk.Channel(), underlyingDisk.Location(), underlyingDisk.OSDeviceId(), underlyingDisk.IdentifyData(), false);

        __UnderlyingDisk = underlyingDisk;

        __ExFat = GetExFatOnDisk(underlyingDisk);

        if(__ExFat== null)
            throw new ATADeviceException("Cannot get ExFat! on disk");

        __FileName = null;
        SetNewFile();
    }

    /**
     * Uses a fixed 512-byte sector and needs a bound file. A 1,048,576-byte file gives 2048
     * sectors, while a 1,000-byte file throws because 1000 % 512 = 488.
     */
    @Override
    public long SectorCount()
    {
        if(__File.getLength()%512 != 0)
            throw new UnsupportedOperationException("File is not 512 bytes aligned!");
        
        return __File.getLength()/512;  
    }

    /**
     * Lets callers check that a read command was produced by this factory rather than by the
     * physical disk's own.
     */
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command)
    {
        return command instanceof ExFatReadSectorsCommand;
    }

    /**
     * Write counterpart of the check above, matching ExFatWriteSectorsCommand.
     */
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command)
    {
        return command instanceof ExFatWriteSectorsCommand;
    }

    /**
     * The ATA-level queries and verify commands from here on have no meaning for a file image and
     * throw UnsupportedOperationException.
     */
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResult MakeBadSCT(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData ReadLong(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Power, cache and raw sector transfers go to the physical disk unchanged, without file
     * translation.
     */
    @Override
    public void SetPower(boolean value) {
        __UnderlyingDisk.SetPower(value);
    }

    @Override
    public void PerformReadingInCache(int timeOut) {
        __UnderlyingDisk.PerformReadingInCache(timeOut);
    }

    @Override
    public CopyBuffer TakeBlockFromReadCache(Block block) {
        return __UnderlyingDisk.TakeBlockFromReadCache(block);
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        return __UnderlyingDisk.DoWriteSectors(buffer, deviceId, LBA48Supported, LBA, LBCount);
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        return __UnderlyingDisk.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
    }

    /**
     * The previous factory is saved and restored in finally, so the physical disk gets its own
     * factory back even when the call throws. While it is swapped, any command the disk builds
     * comes from this object and is bound to the file.
     */
    @Override
    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        }
        finally 
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Same factory swap as PlanReadingInCache, wrapped around the full read overload.
     */
    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useAtaDiskMode, boolean useReadLong) throws ATADeviceException {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.ReadSectors(allocationCount,LBA, LBCount, mode, timeOut, useAtaDiskMode, useReadLong);
        }
        finally 
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }

    }

    /**
     * Same factory swap around the short read overload, which has no allocation count.
     */
    @Override public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
    {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.ReadSectors(LBA, LBCount, mode, timeOut);
        }
        finally 
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Applies the factory swap and always passes an allocation count of 1 to the underlying call,
     * whatever allocationCount holds.
     */
    @Override public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut, int allocationCount) throws ATADeviceException
    {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.ReadSectorsIgnoringDiskMode(LBA, LBCount, mode, timeOut, 1);
        }
        finally 
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Write path with the same save, install and restore of the command factory, so the data lands
     * in the file through ExFatWriteSectorsCommand.
     */
    @Override
    public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.WriteSectors(copyBuffer, LBA, LBCount, timeout);
        }
        finally
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Byte-array write using the same factory swap as the CopyBuffer write.
     */
    @Override
    public SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.WriteSectors(byteData, LBA, LBCount);
        }
        finally
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Overload without an allocation count, using the same factory swap as the other
     * PlanReadingInCache.
     */
    @Override
    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong) {
        final IReadWriteCommandFactory factory =__UnderlyingDisk.GetCommandFactory();
        try
        {
            __UnderlyingDisk.SetCommandFactory(this);
            return __UnderlyingDisk.PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong);
        }
        finally 
        {
            __UnderlyingDisk.SetCommandFactory(factory);
        }
    }

    /**
     * Opening and closing use the physical device's handles, since the file has no device of its
     * own.
     */
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return __UnderlyingDisk.OpenDevice(readMode, writeMode);
    }

    @Override
    public void Close(int deviceId) {
        __UnderlyingDisk.Close(deviceId);
    }

    @Override
    public void Uninstall() {
        __UnderlyingDisk.Uninstall();
    }

    @Override
    public void AbortCurrentOperation() {
        __UnderlyingDisk.AbortCurrentOperation();
    }

    /**
       * Returns whether device works in a mode of imaging source to target HDDs/disks.
       */
    @Override
    public boolean IsInImagingSourceToTargetMode() {
        return __UnderlyingDisk.IsInImagingSourceToTargetMode();
    }

    /**
       * Returns state of hash calculation
       */
    @Override
    public ChecksumCollection GetHashSetStandardMode() {
        return __UnderlyingDisk.GetHashSetStandardMode();
    }

    @Override
    public void ClearByteBufferUsageMode() {
        __UnderlyingDisk.ClearByteBufferUsageMode();
    }

    /**
     * Constant identifier that sets this wrapper apart from the disk it wraps.
     */
    public String GetInformationId() {
        return "ExFatFile";
    }

    @Override
    public BlockWithData GetLastSectorForHexViewer() {
        return __UnderlyingDisk.GetLastSectorForHexViewer();
    }

    @Override
    public boolean IsReadInCacheThread() {
        return __UnderlyingDisk.IsReadInCacheThread();
    }

    @Override
    public void SetControllers(ATAController[] controllers) {
        __UnderlyingDisk.SetControllers(controllers);
    }

    /**
     * Forwarded directly, without the factory swap used by the read and write methods.
     */
    @Override
    public void AddSectorsToWrite(Block block, CopyBuffer copyBuffer) {
        __UnderlyingDisk.AddSectorsToWrite(block, copyBuffer);
    }

    @Override
    public int ImagingUnitTargetCount() {
        return __UnderlyingDisk.ImagingUnitTargetCount();
    }

    @Override
    public int ImagingTotalAllocationCount() {
        return __UnderlyingDisk.ImagingTotalAllocationCount();
    }

    @Override
    public byte ImagingTargetMask() {
        return __UnderlyingDisk.ImagingTargetMask();
    }

    @Override
    public void FreeAllCopyBuffers() {
        __UnderlyingDisk.FreeAllCopyBuffers();
    }

    /**
    * Last write result of the underlying disk
    */
    @Override
    public SCSIResultWithData LastWriteResult() {
        return __UnderlyingDisk.LastWriteResult();
    }

    /**
    * Last read result of the underlying disk
    */
    @Override
    public SCSIResultWithData LastReadResult() {
        return __UnderlyingDisk.LastReadResult();
    }

    /**
     * Setting a result here changes the value the physical disk itself reports.
     */
    @Override
    public void SetLastWriteResult(SCSIResult result) {
        __UnderlyingDisk.SetLastWriteResult(result);
    }

    @Override
    public void SetLastReadResult(SCSIResult result) {
        __UnderlyingDisk.SetLastReadResult(result);
    }

    /**
     * Signature search runs in the physical disk's read path.
     */
    @Override
    public void DisableSignatureFinder() {
        __UnderlyingDisk.DisableSignatureFinder();
    }

    @Override
    public void EnableSignatureFinder(byte[] signatureTree) {
        __UnderlyingDisk.EnableSignatureFinder(signatureTree);
    }

    @Override
    public void ClearCaches() {
        __UnderlyingDisk.ClearCaches();
    }

    @Override
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        __UnderlyingDisk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    @Override
    public boolean MustUnreadableSectorsBeWritten() {
        return __UnderlyingDisk.MustUnreadableSectorsBeWritten();
    }

    /**
     * Identity strings report the physical drive, not the image file.
     */
    @Override
    public String ToModelString()
    {
        return __UnderlyingDisk.ToModelString();
    }

    @Override
    public String FirmwareRevision()
    {
        return __UnderlyingDisk.FirmwareRevision();
    }

    @Override
    public String Model()
    {
        return __UnderlyingDisk.Model();
    }

    @Override
    public String SerialNumber()
    {
        return __UnderlyingDisk.SerialNumber();
    }

    /**
     * Power state belongs to the physical drive's channel.
     */
    @Override
    public SCSIResult GetPowerOnChannel()
    {
        return __UnderlyingDisk.GetPowerOnChannel();
    }

    @Override
    public boolean IsInImagingSourceToHostMode()
    {
        return  __UnderlyingDisk.IsInImagingSourceToHostMode();
    }

    @Override
    public boolean IsInAnyImagingMode()
    {
        return  __UnderlyingDisk.IsInAnyImagingMode();
    }


    @Override
    public boolean IsInByteBufferUsageMode()
    {
        return  __UnderlyingDisk.IsInByteBufferUsageMode();
    }

    @Override
    public void SetByteBufferUsageMode()
    {
         __UnderlyingDisk.SetByteBufferUsageMode();
    }

    @Override
    public void Stop()
    {
         __UnderlyingDisk.Stop();
    }

    @Override
    public void SetWritingMode(boolean value)
    {
         __UnderlyingDisk.SetWritingMode(value);
    }

    /**
     * The listener is stored on the physical disk, so setting it here replaces any listener set
     * there directly.
     */
    @Override
    public IBlockReceivedListener BlockReadInCacheListener()
    {
        return __UnderlyingDisk.BlockReadInCacheListener();
    }

    @Override
    public void SetBlockReadInCacheListener(IBlockReceivedListener listener)
    {
        __UnderlyingDisk.SetBlockReadInCacheListener(listener);
    }
    
    @Override
    public Map<Long, Integer> FlushSignatureFinderResults()
    {
        return  __UnderlyingDisk.FlushSignatureFinderResults();
    }

    @Override
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        return  __UnderlyingDisk.FlushDiskToDiskCopyModeState();
    }

    /**
     * Disk modes and the target mask are held by the physical disk, so changing them here affects
     * every user of that disk.
     */
    @Override public void ChangeDiskMode(EnumSet<ATADiskMode> modes)
    {
        __UnderlyingDisk.ChangeDiskMode(modes);
    }

    @Override
    public ChecksumCollection GetChecksumCalculationState()
    {
        return  __UnderlyingDisk.GetChecksumCalculationState();
    }

    @Override
    public void UpdateChecksumCalculationState(byte[][] checksumStates)
    {
        __UnderlyingDisk.UpdateChecksumCalculationState(checksumStates);
    }

    @Override
    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        __UnderlyingDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
    }

    @Override
    public void SetImagingTargetMask(byte targetMask)
    {
        __UnderlyingDisk.SetImagingTargetMask(targetMask);
    }

    /**
     * Imaging parameters and hashing setup are forwarded unchanged, so the physical disk keeps the
     * imaging state.
     */
    @Override
    public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateHash, byte calculatorsCount, ArrayList<HashType> hashTypes)
    {
        __UnderlyingDisk.InitializeImagingParameters(modeSet, targetIndexMask, unreadableSectorsPattern, calculateHash,calculatorsCount, hashTypes);
    }

    @Override public int DeviceHandle()
    {
        return __UnderlyingDisk.DeviceHandle();
    }

    @Override public ATADisk[] GetTargetDisks(byte imagingTargetMask)
    {
        return __UnderlyingDisk.GetTargetDisks(imagingTargetMask);
    }

    /**
     * Waiting and locking use the physical disk's state and its channel command lock object.
     */
    @Override
    public ReadingState WaitReadingWithRarePowerChecks()
    {
        return  __UnderlyingDisk.WaitReadingWithRarePowerChecks();
    }

    @Override
    public boolean IsLocked()
    {
        return  __UnderlyingDisk.IsLocked();
    }

    @Override
    public Object ChannelCommandLock()
    {
        return  __UnderlyingDisk.ChannelCommandLock();
    }

    /**
     * Geometry and feature flags come from the physical drive, not from the file length that
     * SectorCount reports.
     */
    @Override
    public short CommandSet83()
    {
        return  __UnderlyingDisk.CommandSet83();
    }

    @Override
    public short UltraDMA()
    {
        return  __UnderlyingDisk.UltraDMA();
    }

    @Override
    public short SectorsPerTrackCount()
    {
        return  __UnderlyingDisk.SectorsPerTrackCount();
    }

    @Override
    public short HeadCount()
    {
        return  __UnderlyingDisk.HeadCount();
    }

    @Override
    public short CylinderCount()
    {
        return  __UnderlyingDisk.CylinderCount();
    }

    @Override
    public boolean SCTSupported()
    {
        return  __UnderlyingDisk.SCTSupported();
    }

    @Override
    public boolean LBA48Supported()
    {
        return  __UnderlyingDisk.LBA48Supported();
    }

    /**
     * Abort control is shared with the physical disk, so an abort started through either object is
     * visible through both.
     */
    @Override
    public void CancelAbortCurrentOperation()
    {
        __UnderlyingDisk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsAborted()
    {
        return  __UnderlyingDisk.IsAborted();
    }

    /**
     * Ready waits and status reads go to the physical device registers.
     */
    @Override
    public ATAResult WaitRDY(int millis)
    {
        return  __UnderlyingDisk.WaitRDY(millis);
    }

    @Override
    public ATAStatus ReadStatus()
    {
        return  __UnderlyingDisk.ReadStatus();
    }

    @Override
    public ATAStatus ReadStatusImmediate()
    {
        return  __UnderlyingDisk.ReadStatusImmediate();
    }

    /**
     * These return the same values the constructor passed to the superclass, read live from the
     * physical disk.
     */
    @Override
    public int OSDeviceId()
    {
        return  __UnderlyingDisk.OSDeviceId();
    }

    @Override
    public byte[] IdentifyData()
    {
        return  __UnderlyingDisk.IdentifyData();
    }

    @Override
    public ATAChannel Channel()
    {
        return  __UnderlyingDisk.Channel();
    }

    @Override
    public ATADeviceLocation Location()
    {
        return  __UnderlyingDisk.Location();
    }

    @Override
    public boolean IsTarget()
    {
        return  __UnderlyingDisk.IsTarget();
    }

    /**
     * Replaces the identify data held by the physical disk, which Model, SerialNumber and the
     * other identity methods read.
     */
    @Override
    public void UpdateIdentifyData(byte[] identifyData)
    {
        __UnderlyingDisk.UpdateIdentifyData(identifyData);
    }

    @Override
    public boolean IsBusy()
    {
        return  __UnderlyingDisk.IsBusy();
    }

}
