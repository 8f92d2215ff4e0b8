/*
 * Empty type that ATADisk.GetLastSectorForHexViewer returns.
 */
package Common;

public class BlockWithData
{
}
