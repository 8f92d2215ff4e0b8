/*
 * Extends IOException and adds nothing beyond the message.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCannotReadClustersException extends IOException
{
	public ExFatCannotReadClustersException(String message)
	{
		super(message);
	}
}
