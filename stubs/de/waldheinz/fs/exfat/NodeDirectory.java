/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * The root directory of an exFAT volume, read up to its first unused entry; names match case-insensitively.
 */
final class NodeDirectory implements FsDirectory
{
	private static final int ENTRY_SIZE = 32;

	private final ExFatFileSystem __FileSystem;
	private final NodeFile __Node;
	private final TreeMap<String, NodeFile> __Files = new TreeMap<String, NodeFile>(String.CASE_INSENSITIVE_ORDER);
	private NodeFile __Bitmap;
	private long __BitmapLength;
	private long __EndOffset;

	NodeDirectory(ExFatFileSystem fileSystem) throws IOException
	{
		__FileSystem = fileSystem;
		__Node = new NodeFile(fileSystem, fileSystem.getBootSector().__RootDirectoryCluster, 0, false);
		__Node.setCached();

		ByteBuffer sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder name = null;
		int nameLength = 0;
		NodeFile file = null;
		for (; ; __EndOffset += ENTRY_SIZE)
		{
			int at = (int) (__EndOffset % 512);
			if (at == 0)
			{
				__Node.read(__EndOffset, sector, 512);
			}

			int type = sector.get(at) & 0xFF;
			if (type == 0x00)
			{
				break;
			}

			if (type == 0x81) // allocation bitmap
			{
				__BitmapLength = sector.getLong(at + 24);
				__Bitmap = new NodeFile(fileSystem, Integer.toUnsignedLong(sector.getInt(at + 20)), __BitmapLength, false);
			}
			else if (type == 0xC0) // stream extension of a file
			{
				nameLength = sector.get(at + 3) & 0xFF;
				name = new StringBuilder();
				file = new NodeFile(fileSystem, Integer.toUnsignedLong(sector.getInt(at + 20)), sector.getLong(at + 24), (sector.get(at + 1) & 0x02) != 0);
			}
			else if (type == 0xC1 && name != null) // file name
			{
				for (int i = 0; i < 15 && name.length() < nameLength; i++)
				{
					name.append(sector.getChar(at + 2 + 2 * i));
				}

				if (name.length() == nameLength)
				{
					__Files.put(name.toString(), file);
					name = null;
				}
			}
		}
	}

	@Override
	public boolean hasEntry(String name)
	{
		return __Files.containsKey(name);
	}

	@Override
	public FsDirectoryEntry getEntry(String name)
	{
		NodeFile file = __Files.get(name);
		return file == null ? null : () -> file;
	}

	/**
	 * Adds a file of the given length; all its clusters are allocated now, in one run of free clusters, marked in the
	 * bitmap and chained in the FAT.
	 */
	@Override
	public FsDirectoryEntry addFile(String name, long length, boolean allocate) throws IOException
	{
		ExFatSuperBlock bootSector = __FileSystem.getBootSector();
		long count = (length + bootSector.getBytesPerCluster() - 1) / bootSector.getBytesPerCluster();

		int bitmapSize = (int) ((__BitmapLength + 511) / 512 * 512);
		ByteBuffer bitmap = ByteBuffer.allocate(bitmapSize);
		__Bitmap.read(0, bitmap, bitmapSize);

		long run = 0;
		long index = 0;
		for (; index < bootSector.__ClusterCount && run < count; index++)
		{
			run = (bitmap.get((int) (index / 8)) & 1 << (index % 8)) != 0 ? 0 : run + 1;
		}

		if (run < count)
		{
			throw new IOException("No " + count + " free clusters in a row for " + name);
		}

		long firstCluster = index - count + 2;
		ByteBuffer fat = ByteBuffer.allocate((int) count * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (long i = index - count; i < index; i++)
		{
			bitmap.put((int) (i / 8), (byte) (bitmap.get((int) (i / 8)) | 1 << (i % 8)));
			fat.putInt(i == index - 1 ? 0xFFFFFFFF : (int) (i + 3));
		}

		__Bitmap.write(0, bitmap, bitmapSize);
		__FileSystem.Write(__FileSystem.FatEntryOffset(firstCluster), fat.flip());

		int secondaryCount = 1 + (name.length() + 14) / 15;
		ByteBuffer set = ByteBuffer.allocate((secondaryCount + 1) * ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		set.put(0, (byte) 0x85).put(1, (byte) secondaryCount).putShort(4, (short) 0x20); // archive
		set.put(32, (byte) 0xC0).put(33, (byte) 0x01).put(35, (byte) name.length()).putShort(36, NameHash(name));
		set.putLong(40, length).putInt(52, (int) firstCluster).putLong(56, length);
		for (int i = 0; i < name.length(); i++)
		{
			set.put(64 + i / 15 * ENTRY_SIZE, (byte) 0xC1).putChar(66 + i / 15 * ENTRY_SIZE + i % 15 * 2, name.charAt(i));
		}
		set.putShort(2, SetChecksum(set));

		__Node.write(__EndOffset, set, set.capacity());
		__EndOffset += set.capacity();

		NodeFile file = new NodeFile(__FileSystem, firstCluster, length, false);
		__Files.put(name, file);
		return () -> file;
	}

	private static int Add(int sum, int value)
	{
		return ((sum & 1) << 15 | sum >>> 1) + (value & 0xFF) & 0xFFFF;
	}

	private static short NameHash(String name)
	{
		int hash = 0;
		for (char c : name.toCharArray())
		{
			char upper = Character.toUpperCase(c);
			hash = Add(Add(hash, upper), upper >> 8);
		}
		return (short) hash;
	}

	private static short SetChecksum(ByteBuffer set)
	{
		int checksum = 0;
		for (int i = 0; i < set.capacity(); i++)
		{
			if (i != 2 && i != 3)
			{
				checksum = Add(checksum, set.get(i));
			}
		}
		return (short) checksum;
	}
}
