/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs.exfat;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A file on an exFAT volume: its data is in its chain of clusters, which follows the FAT or, with NoFatChain, runs on
 * from the first cluster.
 */
public class NodeFile implements FsFile
{
	private final ExFatFileSystem __FileSystem;
	private final long __FirstCluster;
	private final long __Length;
	private final boolean __NoFatChain;
	private ArrayList<Long> __Chain;
	private boolean __Cached;

	NodeFile(ExFatFileSystem fileSystem, long firstCluster, long length, boolean noFatChain)
	{
		__FileSystem = fileSystem;
		__FirstCluster = firstCluster;
		__Length = length;
		__NoFatChain = noFatChain;
	}

	@Override
	public long getLength()
	{
		return __Length;
	}

	/**
	 * Keeps the cluster chain once read, instead of reading it for each read and write.
	 */
	@Override
	public void setCached()
	{
		__Cached = true;
	}

	@Override
	public void readAllocatedChain() throws IOException
	{
		ExFatSuperBlock bootSector = __FileSystem.getBootSector();
		ArrayList<Long> chain = new ArrayList<Long>();
		ByteBuffer fatSector = null;
		long fatSectorOffset = 0;

		for (long cluster = __FirstCluster; cluster != 0xFFFFFFFFL; )
		{
			if (__NoFatChain && chain.size() * bootSector.getBytesPerCluster() >= __Length)
			{
				break;
			}

			if (cluster < 2 || cluster > bootSector.__ClusterCount + 1)
			{
				throw new IOException("Cluster " + cluster + " is not on the volume");
			}

			chain.add(cluster);
			if (__NoFatChain)
			{
				cluster++;
				continue;
			}

			long entryOffset = __FileSystem.FatEntryOffset(cluster);
			if (fatSector == null || entryOffset / 512 != fatSectorOffset / 512)
			{
				fatSectorOffset = entryOffset / 512 * 512;
				fatSector = __FileSystem.Read(fatSectorOffset, 512);
			}
			cluster = Integer.toUnsignedLong(fatSector.getInt((int) (entryOffset - fatSectorOffset)));
		}

		if (chain.size() * bootSector.getBytesPerCluster() < __Length)
		{
			throw new IOException("The cluster chain is shorter than the file");
		}
		__Chain = chain;
	}

	@Override
	public void read(long offset, ByteBuffer dest, int length) throws IOException
	{
		Transfer(offset, dest, length, false);
	}

	@Override
	public void write(long offset, ByteBuffer src, int length) throws IOException
	{
		Transfer(offset, src, length, true);
	}

	private void Transfer(long offset, ByteBuffer buffer, int length, boolean write) throws IOException
	{
		if (__Chain == null || !__Cached)
		{
			readAllocatedChain();
		}

		long bytesPerCluster = __FileSystem.getBootSector().getBytesPerCluster();
		for (int done = 0; done < length; )
		{
			long index = (offset + done) / bytesPerCluster;
			if (index >= __Chain.size())
			{
				throw new ExFatCantGetClusterForOffsetException("No cluster of the file holds offset " + (offset + done));
			}

			long inCluster = (offset + done) % bytesPerCluster;
			int count = (int) Math.min(length - done, bytesPerCluster - inCluster);
			long deviceOffset = __FileSystem.ClusterOffset(__Chain.get((int) index)) + inCluster;
			if (write)
			{
				__FileSystem.Write(deviceOffset, buffer.slice(done, count));
			}
			else
			{
				__FileSystem.__Device.read(deviceOffset, buffer.slice(done, count));
			}
			done += count;
		}
	}
}
