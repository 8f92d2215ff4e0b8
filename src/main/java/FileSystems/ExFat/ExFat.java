/*
 * Formats a disk as a single-partition exFAT volume by writing raw structures, and wraps an
 * existing exFAT partition for reading and file creation through the de.waldheinz.fs library.
 * FormatDrive works out the layout from the sector count and cluster size. It then writes, in
 * order, the MBR, the main and backup boot regions, the FAT chains, the allocation bitmap, the
 * up-case table and a root directory holding the label, bitmap and up-case entries. An instance
 * touches nothing on disk until ReadBootSector loads the file system. Root and CreateFile return
 * null before that, while BootSector and GetOrCreateFile need it loaded.
 */
package FileSystems.ExFat;

import ATADevices.ATADisk;

import FileSystems.ATADiskBlockDevice;
import FileSystems.FileSystem;
import FileSystems.Partition;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.ExFatFileSystem;
import de.waldheinz.fs.exfat.ExFatSuperBlock;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExFat extends FileSystem
{
	private final ATADisk __Disk;
	private final ATADiskBlockDevice __BlockDevice;
	private final Partition __Partition;
	/**
	 * Null until ReadBootSector succeeds; every file-system accessor below reads it.
	 */
	private ExFatFileSystem __FileSystem;
	
	/**
	 * Builds its own block device over the disk; the partition supplies the sector range handed to
	 * the base class.
	 */
	public ExFat(ATADisk disk, Partition partition)
	{
		super(partition.StartingSector(), partition.SectorCount());
		
		if (partition == null)
		{
			throw new IllegalArgumentException("partition");
		}
		
		if (disk == null)
		{
			throw new IllegalArgumentException("disk");
		}
		
		__Disk = disk;
		__BlockDevice = new ATADiskBlockDevice(disk);
		__Partition = partition;
	}
	
	/**
	 * Uses the given block device as is and keeps no disk, so __Disk stays null for objects made
	 * this way.
	 */
	public ExFat(ATADiskBlockDevice blockDevice, Partition partition)
	{
		super(partition.StartingSector(), partition.SectorCount());
		
		if (partition == null)
		{
			throw new IllegalArgumentException("partition");
		}
		
		__Disk = null;
		__BlockDevice = blockDevice;
		__Partition = partition;
	}
	
	/**
	 * Splits a value into eight bytes, least significant first (little-endian); 2048 gives 00 08
	 * 00 00 00 00 00 00.
	 */
	private static byte[] LongTo8ByteArray(long value)
	{
	     return new byte[] 
	         {
	                 (byte)(value >>> 0),
	                 (byte)(value >>> 8),
	                 (byte)(value >>> 16),
	                 (byte)(value >>> 24),
	                 (byte)(value >>> 32),
	                 (byte)(value >>> 40),
	                 (byte)(value >>> 48),
	                 (byte)(value >>> 56)	         		     		     
	         };
	}
	
	/**
	 * Computes the boot-region checksum over 11 sectors of 512 bytes as if only the first sector
	 * came from data: each step rotates the 32-bit sum right by one bit and adds the next byte.
	 * Offsets 0x6A, 0x6B and 0x70 of every sector are skipped. Bytes of sector 0 past data.length
	 * and all bytes of sectors 1 to 10 count as zero, except offsets 510 and 511, which count as
	 * 0x55 and 0xAA.
	 */
	public static int ComputeChecksum(byte[] data)
	{
	    long checksum = 0;     

	    for (int i = 0; i < 11; i++)
	    {
	        for (int j = 0; j < 512; j++)
	        {
	            if (j == 0x6A || j == 0x6B || j == 0x70)
	            {
	                continue;
	            }

	            if (i <= 0 && j < data.length) 	
	            {
	            	// (sum << 31) | (sum >>> 1), masked to 32 bits, is a rotate right by one;
	            	// holding it in a long keeps the add unsigned until the mask trims it back.
	            	long shiftl = (checksum << 31) & 0xFFFFFFFFl;
	            	long shiftr = (checksum >>> 1) & 0xFFFFFFFFl;
	            	
	            	long ored = (shiftl | shiftr) & 0xFFFFFFFFl;
	            	checksum = ored + (data[j] & 0xFF);
	                checksum &= 0xFFFFFFFFl;
	            } 
	            else
	            {	            
		            byte val = 0;
		            
		            if (j == 510)
		            {
		            	val = 0x55;
		            }
		            else
		            {
		            	if (j == 511)
		            	{
		            		val = (byte)0xAA;
		            	}
		            }
	            	            	
	  	          	long shiftl = (checksum << 31) & 0xFFFFFFFFl;
	        		long shiftr = (checksum >>> 1) & 0xFFFFFFFFl;
	        		
	        		long ored = (shiftl | shiftr) & 0xFFFFFFFFl;
	        		checksum = ored + (val & 0xFF);	  
	        		
	                checksum &= 0xFFFFFFFFl;  
	            }
	        }
	    }
	    
	    return (int)(checksum & 0xFFFFFFFFl);
	}
	
	/**
	 * Same rotate-and-add checksum, but over the first 5632 bytes (11 sectors) of the real buffer,
	 * skipping absolute offsets 106, 107 and 112, which FormatDrive fills with the volume flags
	 * and the byte at 112. It uses absolute get(i), so the buffer position is left untouched, and
	 * it throws if the buffer is smaller than those 11 sectors.
	 */
	private static int ComputeChecksum(ByteBuffer buffer)
	{
		if (buffer.capacity() < 5632)
		{
			throw new IllegalArgumentException("buffer");
		}

		long checksum = 0;

		for (int i = 0; i < 5632; ++i)
		{
			if (i == 106 || i == 107 || i == 112)
			{
				continue;
			}
									
			long shiftl = (checksum << 31) & 0xFFFFFFFFl;
        	long shiftr = (checksum >>> 1) & 0xFFFFFFFFl;
        	
        	long ored = (shiftl | shiftr) & 0xFFFFFFFFl;
        	checksum = ored + (buffer.get(i) & 0xFF);
            checksum &= 0xFFFFFFFFl;				
		}   

		return (int)(checksum & 0xFFFFFFFFl);
	}	
	
	/**
	 * Returns the index of the lowest set bit, which for a power of two is its base-2 logarithm: 8
	 * gives 3 and 64 gives 6. It throws IOException when no bit is found, as for 0.
	 */
	private static byte GetBitNumber(long value) throws IOException
	{
		for (int i = 0; i < Long.SIZE; i++)
		{
			if ((value & (1 << i)) > 0)
			{
				return (byte)i;
			}
		}
		
		throw new IOException("GetBitNumber() fails"); 
	}
	
	/**
	 * Formats using the whole disk's sector count.
	 */
	public static void FormatDrive(ATADisk disk, int sectorsPerCluster) throws IOException
	{
		FormatDrive(disk, sectorsPerCluster, disk.SectorCount());
	}
	
	/**
	 * Writes a fresh MBR and exFAT volume over the first partitionSectorsCount sectors. Each
	 * blockDevice.write here takes a byte offset, hence the * 512 on every sector number. It reads
	 * ./BootSectorTemplate.bin and ./UpCase.bin from the working directory. sectorsPerCluster is
	 * expected to be a power of two, since only its lowest set bit becomes the cluster shift.
	 */
	public static void FormatDrive(ATADisk disk, int sectorsPerCluster, long partitionSectorsCount) throws IOException
	{
		if (disk == null)
		{
			throw new IllegalArgumentException("disk");
		}
		
		ATADiskBlockDevice blockDevice = new ATADiskBlockDevice(disk);
		
		long partitionStartSector = 2048;
		long availableSectors = partitionSectorsCount - partitionStartSector - 2048; // minus 2048 (1 mb) at the end of disk
		
		
		long fatStartSector = 2048;
		// Layout example with 1,000,000 sectors and 8 sectors per cluster: 995,904 available
		// sectors, 124,488 FAT entries at 128 four-byte entries per sector giving 973 FAT sectors,
		// data starting at 3022, 124,109 clusters, 4 bitmap clusters, 2 up-case clusters and the
		// root in cluster 8. The division by sectorsPerCluster is integer division.
		long fatSectorCount = (long)Math.ceil((availableSectors / sectorsPerCluster) / 128.0);
		long dataStartSector = fatStartSector + fatSectorCount + 1;
		// Integer division drops any partial cluster at the end.
		long clusterCount = ((availableSectors - dataStartSector)/ sectorsPerCluster) - 1;
		long bitmapClusterCount = (long)Math.ceil(((clusterCount / 8.0) / (sectorsPerCluster * 512)));
		long upCaseClusterCount = (long)Math.ceil(12.0 / sectorsPerCluster);
		// Cluster numbers start at 2: the bitmap clusters come first, then the up-case clusters,
		// so the root directory takes the next number (4 + 2 + 2 = 8 in the example).
		long rootDirectoryCluster = bitmapClusterCount + upCaseClusterCount + 2;					
		// Size actually used: everything up to the data start plus whole clusters only, so it can
		// be below availableSectors.
		long partitionSectorCount = fatStartSector + fatSectorCount + 1 + clusterCount * sectorsPerCluster;
		
		byte[] startLBA = LongTo8ByteArray(partitionStartSector);
		byte[] LBAcount = LongTo8ByteArray(partitionSectorCount);
		
		// A 16-byte MBR partition entry: boot flag, CHS start, type 0x07, CHS end, then the 32-bit
		// starting LBA and sector count fields filled from the little-endian arrays above.
		byte[] partitionEntry = 
		{
				0x00,
                0x20,
                0x21,
                0x00,
                0x07,
                (byte)0xFE,
                (byte)0xFF,
                (byte)0xFF,
                
                startLBA[0],
                startLBA[1],
                startLBA[3],	
                startLBA[3],
                
        	    LBAcount[0],
        	    LBAcount[1],
        	    LBAcount[2],
        	    LBAcount[3]
        	    
		};
		
		byte[] signature = 
		{
			0x55,
			(byte)0xAA
		};
		
		ByteBuffer mbr = ByteBuffer.allocateDirect(512);
		
				
		byte[] diskIdentifier =
		{
			(byte)0xC1,
			(byte)0xC0,
			(byte)0xD4,
			0x5F						
		}; 
				
		// MBR layout: disk identifier at 440, the first of four partition entries at 446 and the
		// boot signature at 510; the rest of the new direct buffer stays zero.
		mbr.position(440);
		mbr.put(diskIdentifier);
		
		mbr.position(446);		
		mbr.put(partitionEntry);

		mbr.position(510);
		mbr.put(signature);						  
		
		mbr.rewind();
		
		blockDevice.write(0, mbr);
		
		// The template supplies the 11 boot-region sectors (5632 bytes); the field writes below
		// overwrite its geometry.
		FileInputStream templateStream = new FileInputStream("./BootSectorTemplate.bin");		

		byte[] templateData = new byte[5632];
		templateStream.read(templateData);
		templateStream.close();

		// Twelve sectors: the 11 from the template plus the checksum sector. Little-endian order
		// matches the on-disk exFAT fields, and after the put the position sits at 5632.
		ByteBuffer bootSector = ByteBuffer.allocateDirect(6144);
		bootSector.order(ByteOrder.LITTLE_ENDIAN);
		bootSector.put(templateData);

		// Absolute puts leave the position alone.
		bootSector.putLong(64, partitionStartSector);	      
		bootSector.putLong(72, partitionSectorCount);	      	      
		bootSector.putInt(80, (int)fatStartSector);	
		bootSector.putInt(84, (int)fatSectorCount);	     

		bootSector.putInt(88, (int)dataStartSector);	
		bootSector.putInt(92, (int)clusterCount);	     
		bootSector.putInt(96, (int)rootDirectoryCluster);	      
		bootSector.putInt(100, 0xE0CB79EC);	      
		bootSector.putShort(106, (short)0);	//VolumeFlags	      
		bootSector.put(108, (byte)9); // 2^9 = 512 bytes per sector	      
		byte sectorsPerClusterBit = GetBitNumber(sectorsPerCluster); // 2^n sectors per cluster	     	      
		bootSector.put(109, sectorsPerClusterBit);
		bootSector.put(112, (byte)0); //Drive Select

		// Must come after every field write above, because the checksum covers those bytes.
		int checksum = ComputeChecksum(bootSector);

    	bootSector.position(5632); //Move position to the checksum sector after the 11 boot sectors

    	// Fills the whole 12th sector with 128 copies of the 32-bit checksum.
    	for (int i = 0; i < 512 / 4; i++) //512/4 (DWORD Size) boot checksum entries
    	{
    		bootSector.putInt(checksum);
    	}

    	bootSector.rewind();	        

    	// The main boot region goes at the partition start. Rewinding before each write sends the
    	// full 6144 bytes again.
    	blockDevice.write(partitionStartSector * 512, bootSector);	        

		bootSector.rewind();

		// The backup boot region fills the 12 sectors right after the main one.
		long secondBootStartSector = partitionStartSector + 12;
		blockDevice.write(secondBootStartSector * 512, bootSector);	

		long currentFatSector = partitionStartSector + fatStartSector; 
		// FAT entries are 4 bytes, so one 512-byte sector holds 128. A sector is written each time
		// the buffer fills, and the last, partial one after the loops.
		ByteBuffer tempFatSector = ByteBuffer.allocateDirect(512); 
		tempFatSector.order(ByteOrder.LITTLE_ENDIAN);

		//Reserved FAT entries
		tempFatSector.putInt(0xFFFFFFF8);
	    tempFatSector.putInt(0xFFFFFFFF);

	    // Chains the bitmap clusters: entry i + 2 points to cluster i + 3, and the last ends the
	    // chain with 0xFFFFFFFF. With 4 bitmap clusters, entries 2 to 5 hold 3, 4, 5 and end.
	    for (int i = 0; i < bitmapClusterCount; i++)
	    {
	    	if (i == (bitmapClusterCount - 1))
		    {
		       tempFatSector.putInt(0xFFFFFFFF);
		    }
		    else
		    {
		    	tempFatSector.putInt(((i + 2) + 1));
		    }
	    	
	    	if (tempFatSector.position() == tempFatSector.capacity())
	        {
	            tempFatSector.rewind();
	            
	            blockDevice.write(currentFatSector * 512, tempFatSector);

	            tempFatSector.rewind();
	            currentFatSector++;
	        }
	    }

	    // Chains the up-case clusters the same way, right after the bitmap. With 4 bitmap and 2
	    // up-case clusters, entry 6 holds 7 and entry 7 ends the chain.
	    for (int i = 0; i < upCaseClusterCount; i++)
	    {
		    if (i == (upCaseClusterCount - 1))
		    {
		        tempFatSector.putInt(0xFFFFFFFF);
		    }
		    else
		    {   		    	        		
		       tempFatSector.putInt((int)(bitmapClusterCount + i + 2 + 1));
		    }
		    
		    if (tempFatSector.position() == tempFatSector.capacity())
	        {
	            tempFatSector.rewind();

	            blockDevice.write(currentFatSector * 512, tempFatSector);

	            tempFatSector.rewind();
	            currentFatSector++;
	        }
	    }	    
			    
	    // The root directory is a one-cluster chain; after it, the partly filled sector is
	    // written.
	    tempFatSector.putInt(0xFFFFFFFF);     

	    tempFatSector.rewind();

	    blockDevice.write(currentFatSector * 512, tempFatSector);

	    tempFatSector.rewind();

		// The allocation bitmap starts at the data start, that is cluster 2. Bit n, least
		// significant first within each byte, stands for cluster n + 2.
		long currentBitmapSector = partitionStartSector + dataStartSector;
		ByteBuffer tempBitmapSector = ByteBuffer.allocateDirect(512);		
		byte currentValue = 0;		
		
		int i = 0; 
		
		// Packs one bit per cluster and stores a byte each time 8 bits are done. Bits below
		// rootDirectoryCluster - 1 are set, so with the root in cluster 8, bits 0 to 6 mark
		// clusters 2 to 8 (bitmap, up-case and root) as used, and the later bits stay 0.
		for (; i < clusterCount; i++)
	    {
	        if (i != 0 && (i % 8) == 0)
	        {
	        	tempBitmapSector.put(currentValue);	            
	            currentValue = 0;
	        }	        
	
	        if (i != clusterCount - 1)
	        {
		        // Writes a full sector before the next byte would overflow it.
		        if (tempBitmapSector.position() == tempBitmapSector.capacity())
		        {		        	
		            tempBitmapSector.rewind();
		            
		            blockDevice.write(currentBitmapSector * 512, tempBitmapSector);
		            
		            tempBitmapSector.rewind();
		            currentBitmapSector++;
		        }
		
		        if (i < rootDirectoryCluster - 1)
		        {
		        	currentValue |= 1 << (i % 8);
		        }
		        else
		        {
		        	currentValue |= 0 << (i % 8);
		        }
	        }
	        else // last cluster: pad the final byte and flush the sector
	        {
	        	// Moves i up to the next multiple of 8 so the half-filled last byte gets stored.
	        	// If i is already a multiple of 8, nothing more is stored.
	        	boolean padded = false;
	        	
	        	while((i % 8) != 0)	
	        	{
	        		currentValue |= 0 << (i % 8);
	        		i++;
	        		padded = true;	        		
	        	}
	        	
	        	if (padded) //flush data
	        	{
	        		tempBitmapSector.put(currentValue);
	        		currentValue = 0;
	        	}	        	
	        	
	        	// Writes the last, possibly partial, bitmap sector and leaves the loop.
	        	tempBitmapSector.rewind();
	            
	            blockDevice.write(currentBitmapSector * 512, tempBitmapSector);
	            
	            tempBitmapSector.rewind();
	            currentBitmapSector++;

	            break;
	        }
	    }
	    
	    // Reads 12 sectors of up-case data and writes them to the cluster right after the bitmap
	    // clusters, which firstUpcaseClusterBA below also points to.
	    ByteBuffer upcaseTable = ByteBuffer.allocateDirect(6144);
	    
	    FileInputStream fis = new FileInputStream("./UpCase.bin");

	    for(int sectorIndex = 0; sectorIndex < 12; sectorIndex++)
	    {
	    	byte[] tempSector = new byte[512];
	    	fis.read(tempSector);
	    	upcaseTable.put(tempSector);
	    }

	    fis.close();
	    
	    upcaseTable.rewind();

	    blockDevice.write((partitionStartSector + dataStartSector + (bitmapClusterCount * sectorsPerCluster)) * 512, upcaseTable);
	    
	    // Bitmap length in bytes is one bit per cluster plus two, rounded up: for 124,109 clusters
	    // that is ceil(124,111 / 8) = 15,514.
	    byte[] bitmapDataLengthBA = LongTo8ByteArray((long)Math.ceil((clusterCount + 2) / 8.0));
	    byte[] firstUpcaseClusterBA = LongTo8ByteArray(bitmapClusterCount + 2);
	    
	    // Each directory entry is 32 bytes; the type byte has the in-use bit 0x80 set.
	    byte[] labelEntry =
    	    {
    	        (byte)0x83, //EXFAT_TYPE_VOLUME = (0x03 | EXFAT_TYPE_USED | EXFAT_TYPE_CRITICAL),
    	        9, //Symbol Count
    	        0x1D, 0x04, 0x3E, 0x04, 0x32, 0x04, 0x4B, 0x04, 0x39, 0x04, 0x20, 0x00, 0x42, 0x04, 0x3E, 0x04, 0x3C, 0x04, //Volume Name (UTF-16LE)
    	        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 //End of Label Entry
    	    };

    	    byte[] bitmapEntry =
    	    {
    	        (byte)0x81, //EXFAT_TYPE_BITMAP = (0x01 | EXFAT_TYPE_USED | EXFAT_TYPE_CRITICAL),
    	        0x00, // BitmapFlags         
    	        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, //End of Bitmap Entry. Must be 0    	               
    	        0x02, 0x00, 0x00, 0x00, //DWORD Little-END First cluster of Bitmap, must be exactly 2
    	        //QWORD Little-END Data Length of Bitmap
    	        bitmapDataLengthBA[0], bitmapDataLengthBA[1], bitmapDataLengthBA[2], bitmapDataLengthBA[3], bitmapDataLengthBA[4], bitmapDataLengthBA[5], bitmapDataLengthBA[6], bitmapDataLengthBA[7]
    	    };

    	    byte[] upcaseEntry =
    	    {
    	        (byte)0x82, //EXFAT_TYPE_UPCASE = (0x02 | EXFAT_TYPE_USED | EXFAT_TYPE_CRITICAL),
    	        0x00, 0x00, 0x00, //Upcase Entry. Used to convert lowercase to UPPERCASE when searching file.
    	        0x0D, (byte)0xD3, 0x19, (byte)0xE6, //TableChecksum     = 0xE619D30D;    
    	        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, //End of Upcase Entry. Must be 0

    	        //DWORD Little-Endian First cluster of Upcase Entry
    	        firstUpcaseClusterBA[0], firstUpcaseClusterBA[1], firstUpcaseClusterBA[2], firstUpcaseClusterBA[3],
    	        //QWORD Little-Endian Data Length of Upcase Entry
    	        (byte)0xCC, 0x16, 0, 0, 0, 0, 0, 0
    	    };	    
    	    
    	    // One cluster holding the label, bitmap and up-case entries in that order. The zero
    	    // bytes after them mark the end of the directory.
    	    ByteBuffer rootDirectory = ByteBuffer.allocateDirect(sectorsPerCluster * 512);
    	    rootDirectory.put(labelEntry);
    	    rootDirectory.put(bitmapEntry);
    	    rootDirectory.put(upcaseEntry);
    	    rootDirectory.rewind();
    	    
    	    // Write the rootDirectory
    	    blockDevice.write((partitionStartSector + dataStartSector + (rootDirectoryCluster - 2) * sectorsPerCluster) * 512, rootDirectory);    	    
	}
	
	/**
	 * Loads the exFAT file system from the block device at startSector. It must run before
	 * BootSector, GetOrCreateFile or any file access.
	 */
	public void ReadBootSector(long startSector) throws IOException
	{				
		__FileSystem = ExFatFileSystem.read(__BlockDevice, startSector, false);
	}
	
	public Partition Partition()
	{
		return __Partition;
	}	
	
	public ExFatFileSystem FileSystem()
	{
		return __FileSystem;	
	}
	
	/**
	 * Needs ReadBootSector to have run; unlike Root, it has no null check.
	 */
	public ExFatSuperBlock BootSector()
	{
		return __FileSystem.getBootSector();
	}
	
	public FsDirectory Root() throws IOException
	{
		if (__FileSystem == null)
		{
			return null;
		}
		
		return __FileSystem.getRoot();
	}	
	
	/**
	 * Read from the partition, so it includes the partition's offset.
	 */
	public long StartingSector()
	{
		return __Partition.StartingSector();
	}
	
	/**
	 * Adds a file of the given size to the root directory and returns its file object, or null if
	 * no file system is loaded yet.
	 */
	private FsFile CreateFile(String name, long size) throws IOException
	{
		if(name == null || name.length() == 0)
		{			
			throw new IllegalArgumentException("name");
		}
		
		if (__FileSystem == null)
		{
			return null;
		}
		
		FsDirectoryEntry entry = __FileSystem.getRoot().addFile(name, size, true);		  
		return entry.getFile();	
	}
	
	/**
	 * Returns the root-directory file with this name, creating it if absent. The name must be 1 to
	 * 255 characters, and the size a positive multiple of 512 (4096 passes, 1000 fails). The
	 * volume's cluster size must be exactly 65536 sectors of 512 bytes (32 MiB). An existing file
	 * must have exactly the requested length; its cluster chain is read first, and a failure there
	 * is rethrown as ExFatCannotReadClustersException.
	 */
	public FsFile GetOrCreateFile(String name, long size) throws IOException
	{
		if(name == null || name.length() == 0)
		{			
			throw new IllegalArgumentException("name == null || name.length() == 0");
		}
		
		if(name.length() > 255)
		{			
			throw new ExFATFileNameTooLongException("FileName can contain up to 255 symbols.");
		}
		
		if(size <= 0 || size % 512 != 0)
		{		    
		    throw new IllegalArgumentException("size <= 0 || size % ATAConstants.STANDARD_SECTOR_SIZE != 0");
		}
		
		ExFatSuperBlock superblock = __FileSystem.getBootSector();
		if (superblock.getBytesPerCluster() != (65536 * 512)) 
		{		    
			throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");
		}

		FsDirectory root = __FileSystem.getRoot();
		FsFile resultFile = null;		
		
		if(root.hasEntry(name))
		{
			resultFile = root.getEntry(name).getFile();
			 
			try 
			{
				resultFile.readAllocatedChain();			
			} 
			catch (IOException ex)
			{
			    throw new ExFatCannotReadClustersException("Something went wrong reading clusters for file: " + name);
			}
			
			if(resultFile.getLength() != size)
			{			
			    throw new ExFATFileExistsOtherSizeException("node already exists, but " + resultFile.getLength() + " bytes long, instead of " + size);
			}	
		}
		else
	    {
			resultFile = CreateFile(name, size);
	    }

		return resultFile;
	}	
}
