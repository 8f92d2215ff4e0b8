package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A direct, little-endian buffer that a command reads into or writes from, with the command's result and the size of
 * the data it holds. CopyBufferManager hands them out.
 */
public class CopyBuffer
{
	private final ByteBuffer __Buffer;
	private SCSIResultWithData __Result;
	private int __Size;

	/**
	 * Package-private, so only CopyBufferManager makes copy buffers.
	 */
	CopyBuffer(int capacity)
	{
		__Buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
	}

	public ByteBuffer Buffer()
	{
		return __Buffer;
	}

	public SCSIResultWithData Result()
	{
		return __Result;
	}

	/**
	 * Copies dst.length bytes from the given offset of the buffer.
	 */
	public void Get(byte[] dst, int offset)
	{
		// Absolute get: the position stays, and a dst reaching past the limit throws
		// IndexOutOfBoundsException.
		__Buffer.get(offset, dst);
	}

	/**
	 * Makes the buffer ready for a command.
	 */
	public void Setup(SCSIResultWithData result, int size)
	{
		// clear resets position and limit but keeps the bytes, so a reused buffer still holds old
		// data.
		__Buffer.clear();
		SetResultAndSize(result, size);
	}

	public void SetResultAndSize(SCSIResultWithData result, int size)
	{
		__Result = result;
		__Size = size;
	}
}
