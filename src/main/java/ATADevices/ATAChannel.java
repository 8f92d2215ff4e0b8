/*
 * Declares the channel type that ATADisk keeps; it has no members.
 */
package ATADevices;

public class ATAChannel
{
}
