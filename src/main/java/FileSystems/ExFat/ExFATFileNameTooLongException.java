/*
 * Being an IOException, it is caught by any IOException handler.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileNameTooLongException extends IOException
{
	public ExFATFileNameTooLongException(String message)
	{
		super(message);
	}
}
