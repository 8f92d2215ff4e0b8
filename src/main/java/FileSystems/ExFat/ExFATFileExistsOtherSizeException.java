/*
 * An IOException subtype that holds only a message.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileExistsOtherSizeException extends IOException
{
	public ExFATFileExistsOtherSizeException(String message)
	{
		super(message);
	}
}
