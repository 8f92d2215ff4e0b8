/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device of fixed-size sectors that the file system reads and writes.
 */
public interface BlockDevice
{
	long getSize() throws IOException;

	/**
	 * Fills the buffer's remaining bytes from the device offset, leaving the buffer's position as it is.
	 */
	void read(long devOffset, ByteBuffer dest) throws IOException;

	void write(long devOffset, ByteBuffer src) throws ReadOnlyException, IOException, IllegalArgumentException;

	void flush() throws IOException;

	int getSectorSize() throws IOException;

	void close() throws IOException;

	boolean isClosed();

	boolean isReadOnly();
}
