/*
 * Single-method callback that receives an int progress value, so a method reference such as a
 * list's add can implement it.
 */
package Threading;

public interface IActionPerformedListener
{
	void ActionPerformed(int progress);
}
