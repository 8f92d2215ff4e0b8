/*
 * Tests the ExFat file system object. Formatting a 1 GiB image makes one exFAT partition at sector
 * 2048 with 32 MiB clusters, and the boot-region checksum routine is checked. A file is created
 * and found again under a name differing only in case. It also checks what GetOrCreateFile refuses
 * and the messages ExFatImageFile.GetExFatOnDisk gives for disks it cannot use.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ATADevices.ImageFileDisk;

import FileSystems.ExFat.ExFATFileExistsOtherSizeException;
import FileSystems.ExFat.ExFATFileNameTooLongException;
import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatTest
{
	@TempDir
	Path __Folder;

	private ImageFileDisk FormattedDisk() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 1 << 30);
		ExFat.FormatDrive(disk, 65536);
		return disk;
	}

	private static ExFat FindExFat(ImageFileDisk disk) throws Exception
	{
		// Takes the first file system found with exFAT parsing on and casts it, so the disk must
		// already be formatted.
		return (ExFat) DiskAnalyzer.Analyze(disk, true).FileSystems()[0];
	}

	@Test
	void FormatDriveMakesOneExFatWith32MiBClusters() throws Exception
	{
		FileSystem[] fileSystems = DiskAnalyzer.Analyze(FormattedDisk(), true).FileSystems();

		assertEquals(1, fileSystems.length);
		assertSame(ExFat.class, fileSystems[0].getClass());
		assertEquals(2048, fileSystems[0].StartingSector());
		assertEquals(32 << 20, ((ExFat) fileSystems[0]).BootSector().getBytesPerCluster());

		// boot region checksum of sector 0x80 00.. 55 AA and ten sectors 00.. 55 AA, bytes taken unsigned
		assertEquals(0x36DB6FD5, ExFat.ComputeChecksum(new byte[] { (byte) 0x80 }));
	}

	@Test
	void GetOrCreateFileCreatesTheFileAndFindsItAgain() throws Exception
	{
		ImageFileDisk disk = FormattedDisk();

		// Each call analyzes the disk afresh, so the second lookup reads the directory the first
		// call wrote.
		assertEquals(64 << 20, FindExFat(disk).GetOrCreateFile("image.bin", 64 << 20).getLength());
		// The upper-case name finds the existing file and returns its 64 MiB length rather than a
		// new file.
		assertEquals(64 << 20, FindExFat(disk).GetOrCreateFile("IMAGE.BIN", 64 << 20).getLength());
	}

	@Test
	void GetOrCreateFileRefusesLongNameUnalignedSizeAndOtherSize() throws Exception
	{
		ExFat exFat = FindExFat(FormattedDisk());
		exFat.GetOrCreateFile("image.bin", 64 << 20);

		// 256 characters exceeds the 255-character limit of an exFAT file name.
		assertThrows(ExFATFileNameTooLongException.class, () -> exFat.GetOrCreateFile("n".repeat(256), 512));
		// A length of 1000 is refused, unlike 512 and 64 MiB.
		assertThrows(IllegalArgumentException.class, () -> exFat.GetOrCreateFile("other.bin", 1000));
		// An existing name asked for with a different size throws rather than resizing or
		// returning the old file.
		assertThrows(ExFATFileExistsOtherSizeException.class, () -> exFat.GetOrCreateFile("image.bin", 32 << 20));
	}

	@Test
	void GetExFatOnDiskRefusesOtherLayouts() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 16 << 20);
		assertEquals("Device has no partitions", assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.GetExFatOnDisk(disk)).getMessage());

		TestDisks.Write(disk, 0, TestDisks.BootRecord(0x83, 2048, 1000, 0x83, 4096, 1000));
		assertEquals("Device has more than one partition", assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.GetExFatOnDisk(disk)).getMessage());

		TestDisks.Write(disk, 0, TestDisks.BootRecord(0x83, 2048, 1000));
		// A single 0x83 partition whose first sector holds no exFAT boot sector.
		assertEquals("No exFAT partition on disk", assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.GetExFatOnDisk(disk)).getMessage());

		TestDisks.Write(disk, 0, TestDisks.BootRecord(0x07, 2048, 1000));
		TestDisks.Write(disk, 2048, TestDisks.ExFatBootSector(1000, 3));
		// The third argument is only assertThrows' failure message; the exception's message is not
		// checked here. The shift of 3 gives 8-sector clusters, not the 32 MiB the code expects.
		assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.GetExFatOnDisk(disk), "Wrong cluster size");
	}
}
