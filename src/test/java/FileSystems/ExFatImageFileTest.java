/*
 * Tests ExFatImageFile, which keeps an image as a file on an exFAT-formatted disk. The file is
 * created, and sectors written at two places are read back. The file is then opened again by name
 * on the same disk with its size kept. A read past its clusters times out, and a read planned and
 * performed through the read cache returns the file's data.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ATADevices.Enums.IOMode;
import ATADevices.ImageFileDisk;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

import FileSystems.ExFat.ExFat;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatImageFileTest
{
	@TempDir
	Path __Folder;

	private static byte[] Sectors(int value)
	{
		byte[] data = new byte[8 * 512];
		Arrays.fill(data, (byte) value);
		return data;
	}

	private static byte[] Read(CopyBuffer copyBuffer)
	{
		// Copies the data out only after checking that the read reported scsiOk.
		assertEquals(SCSIResult.scsiOk, copyBuffer.Result().SCSIResult());
		byte[] data = new byte[8 * 512];
		copyBuffer.Get(data, 0);
		return data;
	}

	private ExFatImageFile ImageFileWithData() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 1 << 30);
		// ExFatTest shows that this call gives 32 MiB clusters, so each cluster spans 65536
		// sectors.
		ExFat.FormatDrive(disk, 65536);
		ExFatImageFile imageFile = new ExFatImageFile(disk);
		imageFile.OpenOrCreateEmpty("case.bin");
		assertTrue(imageFile.IsNewFile());
		// 64 MiB is 131072 sectors, two clusters; the reopened file must report that count.
		imageFile.CreateFromEmpty(64 << 20);
		imageFile.WriteSectors(Sectors(1), 0, 8);
		// Sector 100000 falls in the second cluster (65536 to 131071), so both clusters are
		// exercised.
		imageFile.WriteSectors(Sectors(2), 100000, 8);
		return imageFile;
	}

	@Test
	void WritesAndReadsTheFileAndOpensItAgain() throws Exception
	{
		ExFatImageFile imageFile = ImageFileWithData();

		assertArrayEquals(Sectors(1), Read(imageFile.ReadSectors(0, 8, IOMode.DMA, 10000)));
		assertArrayEquals(Sectors(2), Read(imageFile.ReadSectors(100000, 8, IOMode.DMA, 10000)));

		// A fresh ExFatImageFile on the same disk must find the existing file rather than create a
		// new one.
		ExFatImageFile reopened = new ExFatImageFile(imageFile.GetUnderlyingDisk());
		reopened.OpenOrCreateEmpty("case.bin");
		assertFalse(reopened.IsNewFile());
		assertEquals(131072, reopened.SectorCount());
		assertArrayEquals(Sectors(2), Read(reopened.ReadSectors(100000, 8, IOMode.DMA, 10000)));
	}

	@Test
	void ReadPastTheClustersTimesOutAndCachedReadsComeFromTheFile() throws Exception
	{
		ExFatImageFile imageFile = ImageFileWithData();

		// Sector 200000 lies beyond the file's 131072 sectors, and such a read ends as
		// scsiTimeout, not as an error.
		assertEquals(SCSIResult.scsiTimeout, imageFile.ReadSectors(200000, 8, IOMode.DMA, 10000).Result().SCSIResult());

		// The cached read needs this order: plan, perform, then take the block with the same LBA
		// and count.
		imageFile.PlanReadingInCache(false, null, 100000, 8, IOMode.DMA, 10000, false);
		imageFile.PerformReadingInCache(10000);
		assertArrayEquals(Sectors(2), Read(imageFile.TakeBlockFromReadCache(new Block(100000, 8))));
	}
}
