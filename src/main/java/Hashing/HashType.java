/*
 * Declares the enum HashType, which has no constants.
 */
package Hashing;

public enum HashType
{
}
