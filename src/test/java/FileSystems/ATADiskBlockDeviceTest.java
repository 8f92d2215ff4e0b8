/*
 * Tests ATADiskBlockDevice over a temporary image disk. It checks a write and read-back of several
 * megabytes that must honour the buffers' starting positions. It also checks that an offset off a
 * sector boundary is refused, that an abort set before a read is reported once as scsiAborted, and
 * that a read at the device's end is reported as scsiError.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ATADevices.ImageFileDisk;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest
{
	@TempDir
	Path __Folder;

	@Test
	void WritesAndReadsBackMoreThan2MiB() throws Exception
	{
		// The 8 MiB disk has 16384 sectors; the write below covers sectors 2048 to 8191 (3 MiB is
		// 6144 sectors), well inside it.
		ATADiskBlockDevice device = new ATADiskBlockDevice(TestDisks.Create(__Folder, 8 << 20));
		// The extra 512 bytes form a lead-in that is never written, so the wrapped slice starts at
		// position 512 rather than 0.
		byte[] data = new byte[(3 << 20) + 512];
		new Random(1).nextBytes(data);

		// buffers whose data starts at position 512
		device.write(2048 * 512L, ByteBuffer.wrap(data, 512, 3 << 20));
		ByteBuffer readBack = ByteBuffer.allocate(data.length);
		// Positioning at 512 leaves exactly 3 MiB remaining, so only bytes 512 onward are filled
		// and compared on the next line.
		device.read(2048 * 512L, readBack.position(512));

		assertArrayEquals(Arrays.copyOfRange(data, 512, data.length), Arrays.copyOfRange(readBack.array(), 512, data.length));
	}

	@Test
	void RefusesUnalignedOffsetAndReportsAbortAndReadPastEnd() throws Exception
	{
		ImageFileDisk disk = TestDisks.Create(__Folder, 1 << 20);
		ATADiskBlockDevice device = new ATADiskBlockDevice(disk);

		// 100 is not a multiple of 512, so the read is rejected before reaching the disk.
		assertThrows(IllegalArgumentException.class, () -> device.read(100, ByteBuffer.allocate(512)));

		disk.AbortCurrentOperation();
		device.read(0, ByteBuffer.allocate(512));
		assertEquals(SCSIResult.scsiAborted, disk.LastReadResult().SCSIResult());
		// The abort flag is cleared once the aborted read has reported it.
		assertFalse(disk.IsAborted());

		// getSize() as an offset starts the read at the first sector past the end.
		device.read(device.getSize(), ByteBuffer.allocate(512));
		assertEquals(SCSIResult.scsiError, disk.LastReadResult().SCSIResult());
	}
}
