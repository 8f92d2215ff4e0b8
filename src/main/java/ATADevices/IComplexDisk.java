package ATADevices;

/**
 * A disk built on another disk.
 */
public interface IComplexDisk
{
}
