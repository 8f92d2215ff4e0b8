/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The boot sector of an exFAT volume; offsets in bytes from the volume's start.
 */
public class ExFatSuperBlock
{
	final long __FatOffset;
	final long __ClusterHeapOffset;
	final long __ClusterCount;
	final long __RootDirectoryCluster;
	private final long __BytesPerCluster;

	ExFatSuperBlock(ByteBuffer sector) throws IOException
	{
		byte[] name = new byte[8];
		sector.get(3, name);
		if (!new String(name, StandardCharsets.US_ASCII).equals("EXFAT   "))
		{
			throw new IOException("No exFAT boot sector");
		}

		int bytesPerSector = 1 << sector.get(108);
		__FatOffset = Integer.toUnsignedLong(sector.getInt(80)) * bytesPerSector;
		__ClusterHeapOffset = Integer.toUnsignedLong(sector.getInt(88)) * bytesPerSector;
		__ClusterCount = Integer.toUnsignedLong(sector.getInt(92));
		__RootDirectoryCluster = Integer.toUnsignedLong(sector.getInt(96));
		__BytesPerCluster = (long) bytesPerSector << sector.get(109);
	}

	public long getBytesPerCluster()
	{
		return __BytesPerCluster;
	}
}
