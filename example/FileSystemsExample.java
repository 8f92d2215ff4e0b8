/*
 * The example: runs the jobs of the file-system part on a disk image, through the ImageFileDisk stand-in.
 *
 * FileSystemsExample <disk image> [<file name> <file size in MiB> <text>]
 */
import ATADevices.ATADeviceException;
import ATADevices.Enums.IOMode;
import ATADevices.ImageFileDisk;

import Common.Block;
import Common.Buffers.CopyBuffer;

import FileSystems.BootRecord;
import FileSystems.DiskAnalyzer;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFatImageFile;
import FileSystems.FileSystem;
import FileSystems.FileSystemsWithBootRecords;
import FileSystems.Partition;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Its main method works against an image file and prints what it finds.
 */
public class FileSystemsExample
{
	/**
	 * Prepares the image, prints the disk analysis, and with four arguments writes and reads back
	 * one sector of a file inside the image.
	 */
	public static void main(String[] args) throws Exception
	{
		// The only accepted forms are the image alone, or the image plus a file name, a size in
		// MiB and a text.
		if (args.length != 1 && args.length != 4)
		{
			System.out.println("FileSystemsExample <disk image> [<file name> <file size in MiB> <text>]");
			return;
		}

		// A missing image is created and formatted first; an existing one is opened as it is.
		boolean format = !new File(args[0]).exists();
		if (format)
		{
			try (RandomAccessFile image = new RandomAccessFile(args[0], "rw"))
			{
				// The new image is set to 1 GiB (1L << 30 bytes) before the disk opens it.
				image.setLength(1L << 30);
			}
		}

		ImageFileDisk disk = new ImageFileDisk(args[0]);
		if (format)
		{
			ExFat.FormatDrive(disk, 65536);
			System.out.println("Formatted " + args[0] + " as exFAT");
		}

		// Each progress value is printed as a percentage while the analysis runs.
		FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(disk, true, progress -> System.out.println("Analysis: " + progress + "%"));
		for (BootRecord bootRecord : result.BootRecords())
		{
			System.out.println("Boot record at sector " + bootRecord.LBA());
			for (Partition partition : bootRecord.Partitions())
			{
				System.out.println("  " + partition);
			}
		}

		for (FileSystem fileSystem : result.FileSystems())
		{
			System.out.println(fileSystem.getClass().getSimpleName() + " at sector " + fileSystem.StartingSector() + ", " + fileSystem.SectorCount() + " sectors");
		}

		for (Block block : DiskAnalyzer.GetBlocks(result))
		{
			System.out.println("Block: sector " + block.LBA() + ", " + block.LBCount() + " sectors");
		}

		if (args.length == 4)
		{
			try
			{
				ExFatImageFile imageFile = new ExFatImageFile(disk);
				imageFile.OpenOrCreateEmpty(args[1]);
				boolean isNew = imageFile.IsNewFile();
				if (isNew)
				{
					// Only a new file gets a size: MiB become bytes by a 20-bit shift, so 4 gives
					// 4194304.
					imageFile.CreateFromEmpty(Long.parseLong(args[2]) << 20);
				}

				// The text is encoded as UTF-8 and then padded with zeros or cut to exactly 512
				// bytes, so it fills sector 0 of the file exactly.
				imageFile.WriteSectors(Arrays.copyOf(args[3].getBytes(StandardCharsets.UTF_8), 512), 0, 1);
				CopyBuffer readBack = imageFile.ReadSectors(0, 1, IOMode.DMA, 10000);
				byte[] sector = new byte[512];
				readBack.Get(sector, 0);

				// trim drops the zero padding, because String.trim removes characters up to
				// U+0020, NUL included.
				System.out.println("Read back: " + new String(sector, StandardCharsets.UTF_8).trim());
				System.out.println(args[1] + ": " + imageFile.SectorCount() + " sectors, " + (isNew ? "new" : "not new"));
			}
			catch (IOException | ATADeviceException ex)
			{
				// The exFAT exceptions are IOException subclasses and are caught here; after the
				// message is printed, the disk is still closed below.
				System.out.println(ex.getMessage());
			}
		}

		disk.Close(disk.DeviceHandle());
	}
}
