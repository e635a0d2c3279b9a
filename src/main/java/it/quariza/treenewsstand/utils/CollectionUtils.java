package it.quariza.treenewsstand.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public interface Predicate<T> {
		boolean apply(T t);
	}

	public interface Eval<T, R> {
		R apply(T t);
	}

	/**
	 * The elements the predicate accepts, in iteration order.
	 */
	public static <T> Collection<T> filter(Collection<T> source, Predicate<? super T> predicate) {
		return filterList(new ArrayList<T>(source), predicate);
	}

	/**
	 * The values that eval gives for the elements, in iteration order; null values are left out.
	 */
	public static <T, R> Collection<R> filter(Collection<T> source, Eval<? super T, R> eval) {
		List<R> result = new ArrayList<R>();
		for (T t : source) {
			R value = eval.apply(t);
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	public static <T> List<T> filterList(List<T> source, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<T>();
		for (T t : source) {
			if (predicate.apply(t)) {
				result.add(t);
			}
		}
		return result;
	}
}
