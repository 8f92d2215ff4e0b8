/*
 * Pairs a wait result with an int; only the timeout case is exposed, through IsTimeout.
 */
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData
{
	private final ATAResult __Result;
	private final int __Data;

	public ATAResultWithData(ATAResult result, int data)
	{
		__Result = result;
		__Data = data;
	}

	public boolean IsTimeout()
	{
		return __Result == ATAResult.Timeout;
	}
}
