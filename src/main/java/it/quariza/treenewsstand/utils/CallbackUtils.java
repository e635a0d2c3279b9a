/*
 * Defines a generic one-method callback that receives a single typed value.
 */
package it.quariza.treenewsstand.utils;

public class CallbackUtils {

	public interface Callback<T> {

		public void callback(T param);

	}

}
