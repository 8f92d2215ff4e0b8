/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An exFAT volume on a block device of 512-byte sectors.
 */
public class ExFatFileSystem
{
	private static final int SECTOR_SIZE = 512;

	final BlockDevice __Device;
	private final boolean __ReadOnly;
	private final long __Offset;
	private final ExFatSuperBlock __BootSector;

	private ExFatFileSystem(BlockDevice device, long startSector, boolean readOnly) throws IOException
	{
		__Device = device;
		__ReadOnly = readOnly;
		__Offset = startSector * SECTOR_SIZE;
		__BootSector = new ExFatSuperBlock(Read(__Offset, SECTOR_SIZE));
	}

	public static ExFatFileSystem read(BlockDevice device, long startSector, boolean readOnly) throws IOException
	{
		return new ExFatFileSystem(device, startSector, readOnly);
	}

	public ExFatSuperBlock getBootSector()
	{
		return __BootSector;
	}

	/**
	 * The root directory as it is on the device now.
	 */
	public FsDirectory getRoot() throws IOException
	{
		return new NodeDirectory(this);
	}

	long ClusterOffset(long cluster)
	{
		return __Offset + __BootSector.__ClusterHeapOffset + (cluster - 2) * __BootSector.getBytesPerCluster();
	}

	long FatEntryOffset(long cluster)
	{
		return __Offset + __BootSector.__FatOffset + cluster * 4;
	}

	/**
	 * Reads the sectors that hold the bytes at the device offset, positioned at the first of those bytes.
	 */
	ByteBuffer Read(long offset, int length) throws IOException
	{
		long start = offset / SECTOR_SIZE * SECTOR_SIZE;
		ByteBuffer sectors = ByteBuffer.allocate((int) ((offset + length - start + SECTOR_SIZE - 1) / SECTOR_SIZE * SECTOR_SIZE));
		__Device.read(start, sectors);
		return sectors.order(ByteOrder.LITTLE_ENDIAN).position((int) (offset - start));
	}

	/**
	 * Writes the data at the device offset, keeping the rest of the sectors it shares.
	 */
	void Write(long offset, ByteBuffer data) throws IOException
	{
		if (__ReadOnly)
		{
			throw new ReadOnlyException();
		}

		if (offset % SECTOR_SIZE != 0 || data.remaining() % SECTOR_SIZE != 0)
		{
			data = Read(offset, data.remaining()).put(data).rewind();
			offset = offset / SECTOR_SIZE * SECTOR_SIZE;
		}

		__Device.write(offset, data);
	}
}
