/*
 * Checked exception for disk failures that carries only a message.
 */
package ATADevices;

public class ATADeviceException extends Exception
{
	public ATADeviceException(String message)
	{
		super(message);
	}
}
