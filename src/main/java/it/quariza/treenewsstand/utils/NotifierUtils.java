package it.quariza.treenewsstand.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source S that fires events E to its listeners.
 */
public class NotifierUtils {

	private NotifierUtils() {
	}

	public interface NotifierListener<S, E> {
		void onNotify(S source, E event);
	}

	public interface Notifier<S, E> {
		void addNotifierListener(NotifierListener<S, E> listener);

		NotifierListener<S, E> getNotifierListener(int index);

		void removeNotifierListener(NotifierListener<S, E> listener);

		void fire(E event);

		int numListener();
	}

	/**
	 * Keeps the listeners for a source. fire calls each listener on the calling thread, in the
	 * order they were added; a listener is added once.
	 */
	public static class NotifierAdapter<S, E> implements Notifier<S, E> {
		private final S source;
		private final List<NotifierListener<S, E>> listeners = new CopyOnWriteArrayList<NotifierListener<S, E>>();

		public NotifierAdapter(S source) {
			this.source = source;
		}

		@Override
		public void addNotifierListener(NotifierListener<S, E> listener) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		@Override
		public NotifierListener<S, E> getNotifierListener(int index) {
			return listeners.get(index);
		}

		@Override
		public void removeNotifierListener(NotifierListener<S, E> listener) {
			listeners.remove(listener);
		}

		@Override
		public void fire(E event) {
			for (NotifierListener<S, E> listener : listeners) {
				listener.onNotify(source, event);
			}
		}

		@Override
		public int numListener() {
			return listeners.size();
		}
	}
}
