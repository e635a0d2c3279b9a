package it.quariza.treenewsstand.utils;

/**
 * Utils for Factories.
 *
 */
public class FactoryUtils {

	public interface Factory<T> {
		public T create();
	}

	/**
	 * Like Factory, but creation depends on one parameter.
	 */
	public interface ParameteredFactory<T,V> {
		//Factory that takes a parameter.
		public T create(V param);
	}

}
