/*
 * Finds the file systems on a disk by walking its partition tables. Analyze resets two static
 * fields, reads the boot record at LBA 0 and hands it to AnalyzePartitions. That method either
 * follows a protective GPT entry to the GPT header and entry sectors, looking for exFAT among the
 * first four entries, or goes through the MBR entries, recursing into each extended partition's
 * boot record and choosing a parser for every other entry. Each CopyBuffer read is freed through
 * CopyBufferManager in a finally block.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public final class DiskAnalyzer {

  protected static final String NTFS_PARTITION_ID = "NTFS";
  protected static final String EXFAT_PARTITION_ID = "EXFAT";
  /**
   * Partition type shared by NTFS and exFAT; exFAT partitions found through GPT are also given
   * this type.
   */
  protected static final byte NTFS_SYSTEM_ID = 0x07;

  public static final byte GPT_SYSTEM_ID = (byte) 0xEE;
  public static final byte DOS_EXTENDED_PARTITION_SYSTEM_ID = 0x05;
  public static final byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = 0x0F;

  /**
   * Static state reset by each Analyze call: it holds the MBR plus each extended boot record, in
   * the order they are read.
   */
  private static ArrayList<BootRecord> allBootRecords;
  private static int analysisProgress;

  /**
   * Returns null for a zero-size entry or an NTFS partition, so the caller records no file system;
   * an invalid partition or an unreadable boot sector gets a fallback parser rather than an
   * exception.
   */
  static IFileSystemParser DetermineFileSystemParser(ATADisk disk, Partition partition) throws ATADeviceException {
      if(partition.SectorCount() == 0){
          return null;        // don't need for MBR info about empty partition
      }

    if (!partition.IsValid()) {
      return new InvalidPartitionParser();
    }

    Block block = new Block(partition.StartingSector(), 1);
    CopyBuffer buffer = null;
    try {
        buffer= disk.ReadSectors(block.LBA(), (int) block.LBCount(), IOMode.DMA, 40000);
        SCSIResultWithData bootSectorResult = buffer.Result();

      if (!bootSectorResult.SCSIResult().equals(SCSIResult.scsiOk)) {
        AtolaLogger.WriteWarning("DiskAnalyzer.DetermineFileSystemParser: Boot sector cannot be read.");
        return new UnknownFileSystemParser();
      }

      byte[] partitionTypeBytes = new byte[8];
      buffer.Get(partitionTypeBytes, 3);
      // The platform default charset is used, and trim drops the padding, so "NTFS    " becomes
      // "NTFS".
      String partitionType = new String(partitionTypeBytes, 0, partitionTypeBytes.length);
      partitionType = partitionType.trim();

      IFileSystemParser result = null;
      if (partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(NTFS_PARTITION_ID)) {
        // NTFS partitions get no parser
      }
      else if(partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(EXFAT_PARTITION_ID)) {
          result = new ExFatParser();
        }
        else {
          result = new UnknownFileSystemParser();
        }

        return result;
    }
    finally {
      if(buffer != null) {
          CopyBufferManager.Instance().Free(buffer);
      }
    }
  }

  private static void UpdateAnalysisProgress(IActionPerformedListener listener) {
    // Adds 10 per call up to 90: 80 becomes 90, and 90 stays 90, so progress never passes 90 here.
    if (analysisProgress < 90) {
        analysisProgress += 10;
    }

    if (listener != null)
        listener.ActionPerformed(analysisProgress);
  }

  /**
   * offset is the byte position of one 128-byte GPT entry in the entry sector; the entry's first
   * and last LBAs sit at 0x20 and 0x28 within it.
   */
  private static Partition CheckExFat(ByteBuffer partitionEntries, ATADisk disk, int offset) throws ATADeviceException {
      CopyBuffer partitionStartSector = null;
      try {
          long firstLBA, lastLBA;
          firstLBA = partitionEntries.getLong(0x20+offset);
          lastLBA = partitionEntries.getLong(0x28+offset);
          partitionStartSector = disk.ReadSectors(1, firstLBA, 1, IOMode.DMA, 40000, false, false);
          if (partitionStartSector.Result().SCSIResult() != SCSIResult.scsiOk) {
              return null;
          }

          partitionStartSector.Buffer().rewind();
          byte [] temp = new byte[5], should = new byte [] {'E', 'X', 'F', 'A', 'T' };
          // An exFAT boot sector carries "EXFAT" at byte 3; only those five bytes are compared.
          partitionStartSector.Buffer().position(0x03);
          partitionStartSector.Buffer().get(temp, 0, should.length);
          if (Arrays.equals(temp, should)) {
              // The last LBA is inclusive, so first 2048 and last 4095 give 2048 sectors.
              return new Partition(null, NTFS_SYSTEM_ID, firstLBA, lastLBA - firstLBA + 1);
          }
      }
      finally {
          if(partitionStartSector != null) {
            CopyBufferManager.Instance().Free(partitionStartSector);
          }
      }

      return null;
  }

  private static ArrayList<FileSystem> AnalyzePartitions(final BootRecord bootRecord, final ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException {
    ArrayList<FileSystem> fileSystems = new ArrayList<FileSystem>();

    CopyBuffer copyBuffer = null;
    // A first MBR entry of type 0xEE sends the disk down the GPT path, and the MBR's other entries
    // are then ignored.
    if(bootRecord.Partitions().length > 0 && bootRecord.Partitions()[0].SystemId() == GPT_SYSTEM_ID) {
      try {
        copyBuffer = disk.ReadSectors(1, 1, 1, IOMode.DMA, 40000, false, false);
        if (!ValidateGPT(copyBuffer.Buffer())) {
          return fileSystems;
        }
      } finally {
        CopyBufferManager.Instance().Free(copyBuffer);
        copyBuffer = null;
      }

      try {
        // LBA 2 holds the entry array that ValidateGPT checked for; one 512-byte sector fits four
        // 128-byte entries, so only those four are scanned.
        copyBuffer = disk.ReadSectors(1, 2, 1, IOMode.DMA, 40000, false, false);
        Partition partition;

        for (int k = 0; k < 4; ++k) {
          if ((partition = CheckExFat(copyBuffer.Buffer(), disk, k*128)) == null) {
            continue;
          }

          IFileSystemParser fileSystemParser = parsePartitions ? new ExFatParser() : new UnknownFileSystemParser();
          FileSystem fileSystem = fileSystemParser.Parse(disk, partition);

          if (fileSystem != null) {
            fileSystems.add(fileSystem);
          }

          // Stops at the first exFAT entry even when parsing it yields no file system, so the GPT
          // path returns at most one.
          break;
        }
      } finally {
        CopyBufferManager.Instance().Free(copyBuffer);
      }
      return fileSystems;
    }

    // first level partitions or extended (boot record)
    for (Partition partition : bootRecord.Partitions()) {
      // Progress advances once per entry, extended or not; the GPT path never reports progress.
      UpdateAnalysisProgress(listener);

      // we need to do recursion if the partition is extended
        if (partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID
                || partition.SystemId() == DOS_EXTENDED_PARTITION_SYSTEM_ID) {
        BootRecord extendedBootRecord = ReadBootRecord(disk, partition);

        // The record is added before recursing into it, so parent boot records are listed before
        // their children.
        allBootRecords.add(extendedBootRecord);

        long offset = GetAbsolutePartitionLBA(partition);
        extendedBootRecord.SetOffsetToAllPartitions(offset);

        ArrayList<FileSystem> fileSystemsInEBR = AnalyzePartitions(extendedBootRecord, disk, parsePartitions, listener);

        if(!fileSystemsInEBR.isEmpty()) {
          fileSystems.addAll(fileSystemsInEBR);
        }
      }
      // if it is not, let's see what we know about this partition
      else {
        // With parsing off, every non-extended entry, even an empty one, gets
        // UnknownFileSystemParser.
        IFileSystemParser fileSystemParser =
                parsePartitions ? DetermineFileSystemParser(disk, partition) : new UnknownFileSystemParser();


        // Null means an empty or NTFS partition, which adds no file system.
        if (fileSystemParser != null) {
          FileSystem fileSystem = fileSystemParser.Parse(disk, partition);

          if (fileSystem != null) {
            fileSystems.add(fileSystem);
          }
        }
      }
    }

    return fileSystems;
  }

  /**
   * This is only called for the two extended types: 0x0F uses the entry's own starting sector, and
   * 0x05 uses AbsoluteSectorOfDosExtendedParentPartition.
   */
  private static long GetAbsolutePartitionLBA(Partition partition) {
    return partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID
            ? partition.StartingSector()
            : partition.AbsoluteSectorOfDosExtendedParentPartition()
            ;
  }

  /**
   * A header is accepted only if it starts with "EFI PART", names itself as LBA 1 (0x18), puts its
   * entries at LBA 2 (0x48) and uses 128-byte entries (0x54), which is the layout
   * AnalyzePartitions reads. The signature is read from the buffer's current position.
   */
  private static boolean ValidateGPT(ByteBuffer buffer) {
    byte[] sign = new byte[8];
    buffer.get(sign, 0, sign.length);
    if(!new String(sign, Charsets.US_ASCII).equals("EFI PART")) {
      return false;
    }

    if(buffer.getLong(0x18) != 1) {
      return false;
    }

    if(buffer.getLong(0x48) != 2){
      return false;
    }

    if(buffer.getInt(0x54) != 128){
      return false;
    }

    return true;
  }


  public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException {
    if (disk == null) {
      throw new IllegalArgumentException("disk");
    }

    // Resets the shared static state so results from an earlier disk do not carry over.
    analysisProgress = 0;
    allBootRecords = new ArrayList<BootRecord>();

    BootRecord masterBootRecord = ReadBootRecord(disk, null);
    allBootRecords.add(masterBootRecord);

    ArrayList<FileSystem> fileSystems = AnalyzePartitions(masterBootRecord, disk, parsePartitions, listener);
    FileSystem[] res = Helper.ConvertToArray(fileSystems, FileSystem.class);
    BootRecord [] bootRecords = Helper.ConvertToArray(allBootRecords, BootRecord.class);

    return new FileSystemsWithBootRecords(res, bootRecords);
  }

  public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions) throws ATADeviceException {
    return Analyze(disk, parsePartitions, null);
  }

  /**
   * Lists one single-sector block per boot record, then one block per file system covering its
   * span; e.g. an MBR plus one file system at 2048 with 1000 sectors gives (0,1) and (2048,1000).
   */
  public static Block[] GetBlocks(FileSystemsWithBootRecords fsParsingResult){
    ArrayList<Block> blocks = new ArrayList<Block>();
    for (BootRecord bootRecord : fsParsingResult.BootRecords()) {
      blocks.add(new Block(bootRecord.LBA(), 1));
    }

    for (FileSystem fileSystem : fsParsingResult.FileSystems()) {
      blocks.add(new Block(fileSystem.StartingSector(), fileSystem.SectorCount()));
    }

    return Helper.ConvertToArray(blocks, Block.class);
  }

  /**
   * Reads the specified sector as DOS Master/Extended BootRecord
   *
   */
  public static BootRecord ReadBootRecord(ATADisk disk, Partition partition) throws ATADeviceException {
    if (disk == null) {
      throw new IllegalArgumentException("disk");
    }

    BootRecord result = null;

    // read the first sector, which contains the bootRecord with the partition info
    long LBA = partition == null ? 0 : partition.StartingSector();
    // A null partition means the MBR at LBA 0; otherwise the boot record sits at the partition's
    // starting sector.
    Block mbrBlock = new Block(LBA, 1);
    CopyBuffer buffer = null;
    try {
      buffer = disk.ReadSectors(1, mbrBlock.LBA(), (int) mbrBlock.LBCount(),
              IOMode.DMA, 40000, false, false);
      SCSIResultWithData firstSectorResult = buffer.Result();

      // Unlike DetermineFileSystemParser, a failed read here throws, and the exception names the
      // SCSI result.
      if (!firstSectorResult.SCSIResult().equals(SCSIResult.scsiOk))
        throw new ATADeviceException("DiskAnalyzer.ReadMBR: MBR cannot be read. " + firstSectorResult.SCSIResult().name());

      result = new BootRecord(buffer.Buffer(), LBA, partition, disk);
    } finally {
      if(buffer != null) {
        CopyBufferManager.Instance().Free(buffer);
      }
    }

    return result;
  }
}
