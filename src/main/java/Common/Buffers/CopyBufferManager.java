/*
 * One shared, synchronized pool counts the allocation units in use and caps them. Allocate reuses
 * a free buffer of exactly the requested capacity, or makes a new direct one. Free puts a buffer
 * back on the free list and subtracts its units. Free buffers are kept for reuse and never dropped
 * from the list.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayList;

/**
 * Hands out copy buffers in allocation units, reusing those freed.
 */
public class CopyBufferManager
{
	public static final int ALLOCATION_UNIT_SIZE = 64 * 1024;

	/**
	 * At most 1 GiB of copy buffers in use at once.
	 */
	private static final int MAX_ALLOCATION_COUNT = 16384;

	private static final CopyBufferManager __Instance = new CopyBufferManager();

	private final ArrayList<CopyBuffer> __FreeBuffers = new ArrayList<CopyBuffer>();
	private int __AllocatedCount;

	public static CopyBufferManager Instance()
	{
		return __Instance;
	}

	public synchronized CopyBuffer Allocate(int allocationCount) throws CopyBufferAllocationException
	{
		// Example: with 16380 units in use, asking for 5 fails, since 16385 > 16384; zero and
		// negative counts fail too.
		if (allocationCount <= 0 || __AllocatedCount + allocationCount > MAX_ALLOCATION_COUNT)
		{
			throw new CopyBufferAllocationException("Cannot allocate " + allocationCount + " units: " + __AllocatedCount + " of " + MAX_ALLOCATION_COUNT + " are in use");
		}

		CopyBuffer result = null;
		for (CopyBuffer copyBuffer : __FreeBuffers)
		{
			if (copyBuffer.Buffer().capacity() == allocationCount * ALLOCATION_UNIT_SIZE)
			{
				result = copyBuffer;
				break;
			}
		}

		if (result != null)
		{
			__FreeBuffers.remove(result);
		}
		else
		{
			result = new CopyBuffer(allocationCount * ALLOCATION_UNIT_SIZE);
		}

		__AllocatedCount += allocationCount;
		// Clears the reused buffer's position and limit and drops the previous user's result and
		// size.
		result.Setup(null, 0);
		return result;
	}

	public synchronized void Free(CopyBuffer copyBuffer)
	{
		// A null or already free buffer is ignored, so a double free cannot lower the count twice.
		if (copyBuffer == null || __FreeBuffers.contains(copyBuffer))
		{
			return;
		}

		// Units are taken from the capacity, which Allocate always makes a whole multiple of the
		// unit size.
		__AllocatedCount -= copyBuffer.Buffer().capacity() / ALLOCATION_UNIT_SIZE;
		__FreeBuffers.add(copyBuffer);
	}
}
