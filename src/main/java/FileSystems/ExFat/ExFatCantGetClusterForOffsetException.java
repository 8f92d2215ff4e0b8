/*
 * Checked IOException subtype that carries its message only.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCantGetClusterForOffsetException extends IOException
{
	public ExFatCantGetClusterForOffsetException(String message)
	{
		super(message);
	}
}
