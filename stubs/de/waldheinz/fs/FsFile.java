/*
 * Replacement for the exFAT-writing build of fat32-lib (de.waldheinz.fs) that this project was written against and
 * that is not published; only what the project calls.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FsFile
{
	long getLength();

	/**
	 * Reads into bytes 0 to length - 1 of the buffer, whatever its position.
	 */
	void read(long offset, ByteBuffer dest, int length) throws IOException;

	/**
	 * Writes bytes 0 to length - 1 of the buffer, whatever its position.
	 */
	void write(long offset, ByteBuffer src, int length) throws IOException;

	void setCached();

	void readAllocatedChain() throws IOException;
}
