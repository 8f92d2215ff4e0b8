/*
 * Declares the controller type ATADisk.SetControllers takes in arrays.
 */
package ATADevices;

public class ATAController
{
}
