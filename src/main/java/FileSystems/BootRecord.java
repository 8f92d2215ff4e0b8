package FileSystems;

import ATADevices.ATADisk;

import Common.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A DOS boot record that can live either as the _Master Boot Record_ at
 * sector 0 on a disk, or as the _Extended Boot Record_ at some other LBA
 * address.
 */
public class BootRecord {

  /**
   * The offset in the MBR where the partition records start.
   */
  private static final int PARTITIONS_OFFSET = 446;

  /**
   * The size of a single primary partition table entry in byte.
   */
  private static final int PARTITION_RECORD_SIZE = 16;

  private ArrayList<Partition> partitions;

  private long lba;


  public BootRecord(ByteBuffer firstSectorData, long LBA, Partition parent, ATADisk disk) {
    if (firstSectorData == null || firstSectorData.capacity() < 512) {
      throw new IllegalArgumentException("firstSectorData");
    }
    lba = LBA;
    partitions = new ArrayList<>();
    // Little-endian must be set before the getInt and getLong reads below. The limit set by the
    // signature check is undone by clear().
    firstSectorData.order(ByteOrder.LITTLE_ENDIAN);
    firstSectorData.position(0);

    final byte[] exFat = new byte[] {(byte)0xEB, (byte)0x76, (byte)0x90, (byte)0x45, (byte)0x58, (byte)0x46, (byte)0x41, (byte)0x54};

    // If the first 8 bytes match this signature, the sector is a volume boot sector rather than a
    // partition table. The whole volume becomes one partition starting at 0, with the 64-bit
    // sector count at 0x48.
    if(firstSectorData.position(0).limit(8).equals(ByteBuffer.wrap(exFat))){
        firstSectorData.clear();
        long sectorsCount = firstSectorData.getLong(0x48);
        partitions.add(new Partition(null, DiskAnalyzer.NTFS_SYSTEM_ID, 0, sectorsCount));
        return;
    }

    firstSectorData.clear();
    for (int i = 0; i < 4; i++) {
      // Entry i starts at 446 + 16*i, so entry 3 is at 494. The system id is at +4, the start
      // sector at +8 and the sector count at +12.
      int offset = PARTITIONS_OFFSET + i * PARTITION_RECORD_SIZE;
      // let's see if we really have a valid record, we will look at the size
      // of this partition, it must be more than zero and it must fit on the disk
      byte systemId = firstSectorData.get(offset + 4);

      // A GPT entry is kept with zero start and size so DiskAnalyzer can spot GPT from the first
      // entry.
      if (systemId == DiskAnalyzer.GPT_SYSTEM_ID) {
        Partition partition = new Partition(parent, systemId, 0, 0);
        partitions.add(partition);
        continue;
      }

      int startingSector = firstSectorData.getInt(offset + 8);
      // A start of 2^31 or more reads as negative and the entry is dropped. The count is read
      // unsigned, and entries that are empty or larger than the disk are dropped.
      if (startingSector < 0) {
        continue;
      }
      long sectorCount = Helper.ToUInt(firstSectorData.getInt(offset + 12));
      if (sectorCount > 0 && disk.SectorCount() >= sectorCount) {
        Partition partition = new Partition(parent, systemId, startingSector, sectorCount);
        partitions.add(partition);
      }
    }
  }

  void SetOffsetToAllPartitions(long offset){
    for(Partition partition : partitions){
      // Extended entries take the passed offset; all others take their parent's starting sector.
      if(partition.IsExtendedPartition()){
        partition.SetOffset(offset);
      } else {
        partition.SetOffset(partition == null ? 0 : partition.Parent().StartingSector());
      }
    }
  }
  
  public Partition[] Partitions() {
    return Helper.ConvertToArray(partitions, Partition.class);
  }

  public boolean IsExtendedBootRecord() {
    return lba > 0;
  }

  public boolean IsMasterBootRecord() {
    return lba == 0;
  }

  public long LBA() {
    return lba;
  }

}
