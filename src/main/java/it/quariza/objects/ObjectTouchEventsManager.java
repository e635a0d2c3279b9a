package it.quariza.objects;

import android.view.MotionEvent;

import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Shared instance that tracks which receiver got the last tap and which event times already
 * clicked.
 */
public class ObjectTouchEventsManager {

    public enum TapEventReceiverType {OBJECTEVENTSBUTTON, OTHER, UNDEFINED, READER}

    private static ObjectTouchEventsManager mInstance;
    private TapEventReceiverType mLastReceiver = TapEventReceiverType.UNDEFINED;

    /**
     * Listeners are weak, so registered buttons are not kept alive; cleared entries are skipped on
     * notify.
     */
    private List<WeakReference<ReaderTouchEventListener>> listeners = new ArrayList<WeakReference<ReaderTouchEventListener>>();

    /**
     * Event times that already produced a click, capped at 500 entries.
     */
    private Set<Long> touchEventIdPool = new HashSet<Long>(500);
    private boolean mCanPass = false;

    public static ObjectTouchEventsManager getInstance() {
        if (mInstance == null) {
            mInstance = new ObjectTouchEventsManager();
        }

        return mInstance;
    }

    public interface ReaderTouchEventListener {

        void onReaderTouchEvent(MotionEvent event);
    }

    public void setLastTapReceiverType(TapEventReceiverType receiver, MotionEvent event) {
        if (receiver != null) {
            mLastReceiver = receiver;

            // Only a READER tap notifies listeners, which un-press their buttons.
            switch (receiver) {
                case READER:
                    notifyObserversForReaderTouchEvent(event); // gestita da outro "fuoco"
                    break;
                default:
                    break;
            }

        } else {
            TapEventReceiverType type = TapEventReceiverType.READER;
        }
    }

    public TapEventReceiverType getLastTapReceiverType() {
        return mLastReceiver;
    }

    public void addListener(ReaderTouchEventListener listener) {
        if (listener != null) {

            WeakReference<ReaderTouchEventListener> ref = new WeakReference<ReaderTouchEventListener>(listener);

            listeners.add(ref);
        }
    }

    public void removeListener(ReaderTouchEventListener listener) {
        if (listener != null) {

            WeakReference<ReaderTouchEventListener> ref;

            Iterator<WeakReference<ReaderTouchEventListener>> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                ref = iterator.next();
                ReaderTouchEventListener toucheventListener = ref.get();
                if (toucheventListener == listener) {
                    // Removing through the list invalidates the iterator; the break makes sure
                    // next() is not called again.
                    listeners.remove(ref);
                    break;
                }
            }
        }
    }

    // notifica ao reader do evento em seu "desfavor" assim ele toma conta
    public void notifyObserversForReaderTouchEvent(MotionEvent event) {
        if (listeners != null) {
            // If a listener changes the list during the loop, iteration stops and the rest miss
            // this event.
            try {
                for (WeakReference<ReaderTouchEventListener> ref : listeners) {

                    if (ref != null) {
                        ReaderTouchEventListener toucheventListener = ref.get();
                        if (toucheventListener != null) {
                            toucheventListener.onReaderTouchEvent(event);
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                DLog.d("ObjectTouchEventsManager", "concorrenza");
            }
        }
    }


    /** armazenando os eventos lançados, assim se existe um ID blz.. O botão já foi clicado*/
    // simulando um down depois de um move na mesma posição para os botões que não estão fixos
    // eles recebe todo click que quem já fez click recebeu, assim, eles perdem o click
    // desse jeito fazemos com que o touchEventIdPool seja processado apenas 1 vez!
    public void addPointerId(long Id) {
        // At 500 entries the whole pool is cleared, so the next add leaves size 1 and older times
        // count as new.
        if (touchEventIdPool.size() >= 500) { // reseta
            touchEventIdPool.clear();
        }

        Long intg = Long.valueOf(Id);

        if (!touchEventIdPool.contains(intg)) { // O metodo add já faz necessitudes
            touchEventIdPool.add(intg);
        }
    }

    public boolean touchIdAlreadyPresent(long Id) {

        // Ids are MotionEvent event times in milliseconds.
        return touchEventIdPool.contains(Long.valueOf(Id));
    }

    public void setObjectTappedCanPass(boolean interceptReaderTouchEvent) {
        // Holds the interceptReaderTouchEvent value of the last tapped object.
        mCanPass = interceptReaderTouchEvent;
    }

    public boolean getObjectTappedCanPass() {
        return mCanPass;
    }
}
