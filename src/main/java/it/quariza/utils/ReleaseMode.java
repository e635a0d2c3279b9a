/*
 * Declares an empty public class with no fields or methods.
 */
package it.quariza.utils;

public class ReleaseMode 
{
}
