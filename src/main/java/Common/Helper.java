/*
 * Widens an int's bits to an unsigned long, so -1 becomes 4294967295, and copies a list into an
 * array of the given element type.
 */
package Common;

import java.lang.reflect.Array;
import java.util.ArrayList;

public final class Helper
{
	public static long ToUInt(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(ArrayList<T> list, Class<T> type)
	{
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}
}
