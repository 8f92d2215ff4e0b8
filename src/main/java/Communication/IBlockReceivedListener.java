/*
 * Listener type that ATADisk gets and sets; it declares no methods.
 */
package Communication;

public interface IBlockReceivedListener
{
}
