/*
 * Thrown by CopyBufferManager.Allocate for a non-positive count or one over the cap.
 */
package Common;

public class CopyBufferAllocationException extends Exception
{
	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
