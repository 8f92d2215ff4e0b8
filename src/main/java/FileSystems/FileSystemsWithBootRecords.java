/*
 * Holds what DiskAnalyzer.Analyze returns: the file systems found and the boot records read. Both
 * arrays are stored and returned as given.
 */
package FileSystems;

public class FileSystemsWithBootRecords
{
	private final FileSystem[] __FileSystems;
	private final BootRecord[] __BootRecords;

	public FileSystemsWithBootRecords(FileSystem[] fileSystems, BootRecord[] bootRecords)
	{
		__FileSystems = fileSystems;
		__BootRecords = bootRecords;
	}

	public FileSystem[] FileSystems()
	{
		return __FileSystems;
	}

	public BootRecord[] BootRecords()
	{
		return __BootRecords;
	}
}
