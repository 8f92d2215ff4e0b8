/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs;

import java.io.IOException;

/**
 * A write to a file system opened read-only.
 */
public class ReadOnlyException extends IOException
{
	public ReadOnlyException()
	{
		super("The file system is read-only");
	}
}
