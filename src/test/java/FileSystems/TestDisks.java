package FileSystems;

import ATADevices.ImageFileDisk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Disk images for the tests, made in a temporary folder and written around the code under test.
 */
final class TestDisks
{
	static ImageFileDisk Create(Path folder, long size) throws IOException
	{
		Path path = Files.createTempFile(folder, "disk", ".img");
		try (RandomAccessFile image = new RandomAccessFile(path.toFile(), "rw"))
		{
			// Sized before ImageFileDisk opens it, since the disk takes its sector count, size /
			// 512, when opened.
			image.setLength(size);
		}
		return new ImageFileDisk(path.toString());
	}

	static void Write(ImageFileDisk disk, long sector, byte[] data)
	{
		// The sector count is the array length / 512, so data should be whole sectors.
		disk.DoWriteSectors(ByteBuffer.wrap(data), 0, true, sector, data.length / 512);
	}

	/**
	 * A boot record sector with a partition entry for each (system id, starting sector, sector count).
	 */
	static byte[] BootRecord(long... entries)
	{
		ByteBuffer sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// Only whole triples count; four entries fill bytes 446 to 509, and a fifth would
		// overwrite the 0x55 0xAA signature.
		for (int i = 0; i < entries.length / 3; i++)
		{
			// Each 16-byte entry holds the type at +4, the starting sector at +8 and the sector
			// count at +12, both 32 bits.
			sector.put(446 + i * 16 + 4, (byte) entries[i * 3]).putInt(446 + i * 16 + 8, (int) entries[i * 3 + 1]).putInt(446 + i * 16 + 12, (int) entries[i * 3 + 2]);
		}
		return sector.put(510, (byte) 0x55).put(511, (byte) 0xAA).array();
	}

	/**
	 * The first sector of BootSectorTemplate.bin: an exFAT boot sector, with the given sector count and
	 * sectors-per-cluster shift.
	 */
	static byte[] ExFatBootSector(long sectorCount, int sectorsPerClusterShift) throws IOException
	{
		// Read from the working directory; a shorter file is padded with zeros to 512 bytes.
		ByteBuffer sector = ByteBuffer.wrap(Arrays.copyOf(Files.readAllBytes(Path.of("BootSectorTemplate.bin")), 512)).order(ByteOrder.LITTLE_ENDIAN);
		// 0x48 holds the volume length in sectors, and byte 109 the sectors-per-cluster shift.
		return sector.putLong(0x48, sectorCount).put(109, (byte) sectorsPerClusterShift).array();
	}
}
