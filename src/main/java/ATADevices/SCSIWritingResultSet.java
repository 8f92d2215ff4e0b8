/*
 * Empty type that ATADisk.FlushDiskToDiskCopyModeState returns.
 */
package ATADevices;

public class SCSIWritingResultSet
{
}
