/*
 * Declares a single dismiss operation that may fail by throwing the nested checked
 * DismissException.
 */
package it.quariza.utils;

public interface Dismissable 
{
	public static class DismissException extends Exception
	{
		private static final long serialVersionUID = -173502155771150761L;	
	}
	
	public void dismiss() throws DismissException;
}
