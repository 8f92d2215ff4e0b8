/*
 * Each level changes only the printed prefix. The commands log copy-buffer allocation failures
 * here, reads as critical and writes as errors.
 */
package Common;

/**
 * Writes the program's log to standard error.
 */
public final class AtolaLogger
{
	public static void WriteError(Exception exception)
	{
		System.err.println("ERROR: " + exception);
	}

	public static void WriteWarning(String message)
	{
		System.err.println("WARNING: " + message);
	}

	public static void WriteCritical(Exception exception)
	{
		System.err.println("CRITICAL: " + exception);
	}
}
