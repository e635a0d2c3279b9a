/*
 * Replaces java.util.Observable's observer storage with a list of weak references, so an observer
 * reachable only through this object can be garbage-collected without calling deleteObserver.
 * addObserver, countObservers, deleteObserver and notifyObservers each hold the object's lock and
 * first drop references whose observer has been collected. The changed flag lives in a field of
 * its own, and notifyObservers calls every live observer whether or not the flag is set, leaving
 * it as it was.
 */
package it.quariza.treenewsstand.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ObserverUtils {

    public static class WeakObservable extends Observable {

        LinkedList<WeakReference<Observer>> weakObserverList;
        /**
         * Shadows the superclass flag, which stays unused because setChanged, clearChanged and
         * hasChanged are all overridden.
         */
        boolean changed;

        public WeakObservable() {
            super();
            weakObserverList = new LinkedList<WeakReference<Observer>>();
            changed = false;
        }

        /**
         * Dead references are collected first and removed afterwards, because removing them from
         * the LinkedList inside the for-each loop would throw ConcurrentModificationException.
         */
        private void cleanUpUnreferenced() {
            List<WeakReference<Observer>> toDelete = new ArrayList<WeakReference<Observer>>();
            for (WeakReference<Observer> wo : weakObserverList) {
                if (wo.get() == null) toDelete.add(wo);
            }
            weakObserverList.removeAll(toDelete);
        }


        @Override
        public void addObserver(Observer observer) {
            synchronized (this) {
                cleanUpUnreferenced();
                if (observer == null)
                    throw new NullPointerException();
                // the list holds weak references, so compare the referenced observers
                for (WeakReference<Observer> wo : weakObserverList) {
                    if (observer.equals(wo.get())) {
                        return;
                    }
                }
                weakObserverList.add(new WeakReference<Observer>(observer));
            }
        }

        @Override
        protected void clearChanged() {
            changed = false;
        }

        @Override
        public int countObservers() {
            synchronized (this) {
                cleanUpUnreferenced();
                return weakObserverList.size();
            }
        }

        @Override
        public synchronized void deleteObserver(Observer observer) {
            cleanUpUnreferenced();
            List<WeakReference<Observer>> toDelete = new ArrayList<WeakReference<Observer>>();
            for (WeakReference<Observer> wo : weakObserverList) {
                // Removes every live entry equal to the argument, not just the first one.
                if (wo.get() != null && wo.get().equals(observer)) {
                    toDelete.add(wo);
                }
            }
            weakObserverList.removeAll(toDelete);
        }

        @Override
        public synchronized void deleteObservers() {
            weakObserverList.clear();
        }

        @Override
        public boolean hasChanged() {
            return changed;
        }

        @Override
        public void notifyObservers() {
            this.notifyObservers(null);
        }

        @Override
        public void notifyObservers(Object data) {
            synchronized (this) {
                cleanUpUnreferenced();

                List<WeakReference<Observer>> toDelete = new ArrayList<WeakReference<Observer>>();

                // Iterates over a copy, newest observer first. An update that adds or deletes
                // observers on this same thread (the lock is reentrant) therefore changes only the
                // real list and does not break the loop.
                for (Iterator<WeakReference<Observer>> iterator = new LinkedList<WeakReference<Observer>>(weakObserverList).descendingIterator();
                     iterator.hasNext(); ) {

                    WeakReference<Observer> wo = iterator.next();

                    if (wo.get() != null) {
                        Observer o = wo.get();
                        // update runs while the lock is held. An observer collected between
                        // cleanUpUnreferenced and this point is removed after the loop.
                        o.update(this, data);
                    } else {
                        toDelete.add(wo);
                    }
                }
                weakObserverList.removeAll(toDelete);
            }
        }

        @Override
        protected void setChanged() {
            changed = true;
        }

        /**
         * This method only ever sets the flag, so a false condition leaves an earlier setChanged
         * in place.
         */
        public void changeIf(boolean condition) {
            if (condition) setChanged();
        }
    }

}
