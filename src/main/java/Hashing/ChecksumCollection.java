/*
 * Declares the class ChecksumCollection, which has no fields, constructors or methods.
 */
package Hashing;

public class ChecksumCollection
{
}
