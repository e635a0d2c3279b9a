/*
 * Wraps a click listener so that subclass hooks run just before and just after the wrapped
 * listener handles each click.
 */
package it.quariza.treenewsstand.utils;

import android.view.View;

public class ListenerUtils {

    public abstract static class DelegatingOnClickListener implements View.OnClickListener {

        View.OnClickListener delegate;

        public DelegatingOnClickListener(View.OnClickListener delegate) {
            this.delegate = delegate;
        }

        /**
         * The method is final so the call order can't be changed. If the delegate throws,
         * didDelegateClick is skipped.
         */
        @Override
        public final void onClick(View v) {
            willDelegateClick(v);
            delegate.onClick(v);
            didDelegateClick(v);
        }

        public abstract void willDelegateClick(View v);

        public abstract void didDelegateClick(View v);

    }

}
