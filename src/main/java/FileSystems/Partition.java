/*
 * Holds one partition-table entry: its type byte, a start sector relative to where its table was
 * read plus an offset the package sets, a sector count and an optional parent. StartingSector and
 * EndingSector give the absolute, inclusive range. The parent chain lets nested extended
 * partitions find the sector they are relative to.
 */
package FileSystems;

public class Partition
{
	private final byte __SystemId;
	private long __RelativeStartingSector;
	private long __Offset;
	private final long __SectorCount;
	private Partition __Parent;
	
	/**
	 * Package-private; StartingSector adds this offset to the relative start.
	 */
	void SetOffset(long offset)
	{
		__Offset = offset;
	}
	
	/**
	 * Climbs through parents while the current one is a DOS extended partition that has its own
	 * parent. It returns that ancestor's absolute start, or this entry's relative start when there
	 * is no parent.
	 */
	long AbsoluteSectorOfDosExtendedParentPartition()
	{
		Partition parentPartition = __Parent;
		
		while (parentPartition != null && parentPartition.Parent() != null && parentPartition.SystemId() == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID)
		{			
			parentPartition = parentPartition.Parent();
		}
		
		return parentPartition == null ? __RelativeStartingSector : parentPartition.StartingSector();
	}
	
	public byte SystemId()
	{
		return __SystemId;
	}
		
	public long RelativeStartingSector()
	{
		return __RelativeStartingSector;
	}
	
	public long StartingSector()
	{
		return __RelativeStartingSector + __Offset;
	}
	
	public long SectorCount()
	{
		return __SectorCount;
	}
	
	/**
	 * Inclusive end: a start of 2048 with 100 sectors ends at 2147.
	 */
	public long EndingSector()
	{
		return StartingSector() + __SectorCount - 1;
	}
	
	public Partition Parent()
	{
		return __Parent;
	}
	
	/**
	 * True for either the DOS or the Windows extended type id.
	 */
	public boolean IsExtendedPartition()
	{
		return (__SystemId == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID || __SystemId == DiskAnalyzer.WINDOWS_EXTENDED_PARTITION_SYSTEM_ID);
	}
	
	/**
	 * Checks only that the relative start is not negative and the count is positive.
	 */
	public boolean IsValid()
	{
		return __RelativeStartingSector >= 0 && __SectorCount > 0;
	}
	
	public Partition(Partition parent, byte systemId, long startingSector, long sectorCount) 
	{
		__Parent = parent;
		__SystemId = systemId;
		__RelativeStartingSector = startingSector;
		__SectorCount = sectorCount;		
	}

	@Override
	public String toString()
	{
		String parentInfo = "";
		
		if (__Parent != null)
		{
			parentInfo = " ### Parent starting sector: " + __Parent.StartingSector();
		}
				
		return String.format("Type; %d, Sectors: (%d - %d), Relative starting sector: %d", __SystemId, StartingSector(), EndingSector(), __RelativeStartingSector) + parentInfo;
	}	
}
