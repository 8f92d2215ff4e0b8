/*
 * Tests partition and file-system discovery on temporary image disks written sector by sector. It
 * covers a boot record's primary entries, a chain of extended boot records, a GPT disk, a bare
 * exFAT volume at sector 0, and which partition kinds give a file system. The boolean passed to
 * DiskAnalyzer.Analyze chooses whether exFAT volumes come back as ExFat objects or as plain
 * FileSystem objects. GetBlocks turns an analysis result into disk blocks.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import ATADevices.ImageFileDisk;

import Common.Block;

import FileSystems.ExFat.ExFat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAnalyzerTest
{
	@TempDir
	Path __Folder;

	@Test
	void BootRecordReadsPrimaryPartitions() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 16 << 20);
		// Entries are triples of system id, starting sector and sector count: 0x83 at 2048 for
		// 1000 sectors, then 0x07 at 4096 for 2000.
		byte[] mbr = TestDisks.BootRecord(0x83, 2048, 1000, 0x07, 4096, 2000);

		Partition[] partitions = new BootRecord(ByteBuffer.wrap(mbr), 0, null, disk).Partitions();

		assertEquals(2, partitions.length);
		assertEquals(0x07, partitions[1].SystemId());
		assertEquals(4096, partitions[1].StartingSector());
		// The ending sector is inclusive: 4096 + 2000 - 1 = 6095.
		assertEquals(6095, partitions[1].EndingSector());
	}

	@Test
	void AnalyzeWalksTheExtendedBootRecords() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 16 << 20);
		// The MBR links to an extended partition at 10000; the record there puts its data
		// partition at 10000 + 2048 = 12048 and its next link 0x05 at 10000 + 5000 = 15000.
		TestDisks.Write(disk, 0, TestDisks.BootRecord(0x83, 2048, 1000, 0x05, 10000, 20000));
		TestDisks.Write(disk, 10000, TestDisks.BootRecord(0x83, 2048, 1000, 0x05, 5000, 10000));
		// This last record has no link, and its 0x07 partition lands at 15000 + 2048 = 17048.
		TestDisks.Write(disk, 15000, TestDisks.BootRecord(0x07, 2048, 1000));
		// The exFAT boot sector at 17048 lets that partition be parsed as ExFat when exFAT parsing
		// is on.
		TestDisks.Write(disk, 17048, TestDisks.ExFatBootSector(1000, 16));
		ArrayList<Integer> progress = new ArrayList<Integer>();

		FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(disk, true, progress::add);

		FileSystem[] fileSystems = result.FileSystems();
		// One file system per data partition: 2048, 12048 and 17048.
		assertEquals(3, fileSystems.length);
		assertEquals(12048, fileSystems[1].StartingSector());
		assertEquals(17048, fileSystems[2].StartingSector());
		assertSame(ExFat.class, fileSystems[2].getClass());
		assertFalse(progress.isEmpty());

		Block[] blocks = DiskAnalyzer.GetBlocks(result);
		// The six blocks fit the three boot-record sectors (0, 10000, 15000) listed ahead of the
		// three partitions.
		assertEquals(6, blocks.length);
		assertEquals(15000, blocks[2].LBA());
		assertEquals(1, blocks[2].LBCount());
		assertEquals(17048, blocks[5].LBA());
		assertEquals(1000, blocks[5].LBCount());

		// With exFAT parsing off, the same partition comes back as a plain FileSystem.
		assertSame(FileSystem.class, DiskAnalyzer.Analyze(disk, false).FileSystems()[2].getClass());
	}

	@Test
	void AnalyzeFindsGptAndBareExFatAndSkipsNtfs() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 16 << 20);

		// GPT whose first entry is an exFAT partition
		ByteBuffer gpt = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		// These are GPT header fields: the "EFI PART" signature, this header's LBA 1 at 0x18,
		// entries starting at LBA 2 at 0x48, and 128-byte entries at 0x54.
		gpt.put("EFI PART".getBytes(StandardCharsets.US_ASCII)).putLong(0x18, 1).putLong(0x48, 2).putInt(0x54, 128);
		// Byte 512 of the buffer is the first entry in sector 2, with first LBA 4096 and inclusive
		// last LBA 8191, giving the 4096 sectors checked below.
		gpt.putLong(512 + 0x20, 4096).putLong(512 + 0x28, 8191);
		// The 0xEE protective entry spans sectors 1 to 32767 of the 32768-sector disk.
		TestDisks.Write(disk, 0, TestDisks.BootRecord(0xEE, 1, 32767));
		TestDisks.Write(disk, 1, gpt.array());
		TestDisks.Write(disk, 4096, TestDisks.ExFatBootSector(4096, 16));
		FileSystem[] fileSystems = DiskAnalyzer.Analyze(disk, true).FileSystems();
		assertEquals(1, fileSystems.length);
		assertEquals(4096, fileSystems[0].StartingSector());
		assertEquals(4096, fileSystems[0].SectorCount());
		assertSame(FileSystem.class, DiskAnalyzer.Analyze(disk, false).FileSystems()[0].getClass());

		// exFAT at sector 0, no MBR
		TestDisks.Write(disk, 0, TestDisks.ExFatBootSector(1000, 16));
		fileSystems = DiskAnalyzer.Analyze(disk, true).FileSystems();
		assertEquals(1, fileSystems.length);
		assertSame(ExFat.class, fileSystems[0].getClass());
		assertEquals(0, fileSystems[0].StartingSector());

		// NTFS is left out, another kind is an unknown file system
		byte[] ntfs = new byte[512];
		System.arraycopy("NTFS    ".getBytes(StandardCharsets.US_ASCII), 0, ntfs, 3, 8);
		// Sector 4096 still holds the exFAT boot sector from the GPT case, so the next write
		// replaces it with the NTFS one.
		TestDisks.Write(disk, 0, TestDisks.BootRecord(0x07, 4096, 1000, 0x83, 8192, 1000));
		TestDisks.Write(disk, 4096, ntfs);
		fileSystems = DiskAnalyzer.Analyze(disk, true).FileSystems();
		assertEquals(1, fileSystems.length);
		assertSame(FileSystem.class, fileSystems[0].getClass());
		assertEquals(8192, fileSystems[0].StartingSector());
	}
}
