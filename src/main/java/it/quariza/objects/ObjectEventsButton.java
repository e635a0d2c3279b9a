/*
 * Button that forwards taps to its object and drops duplicates through the shared
 * ObjectTouchEventsManager. A touch whose event time is not yet recorded calls performClick and
 * records that time, so other buttons that get the same event skip the click. Every touch also
 * marks this button as the last tap receiver, stores the object's interceptReaderTouchEvent value
 * and sets the pressed state. The pressed state is cleared when the manager reports a reader
 * touch.
 */
package it.quariza.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ObjectEventsButton extends Button implements ObjectTouchEventsManager.ReaderTouchEventListener {

    private BaseObject mBaseObject;

    public ObjectEventsButton(Context context) {
        this(context, null);
    }

    public ObjectEventsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObjectEventsButton(BaseObject baseObject, Context context) {
        this(context, null);
        mBaseObject = baseObject;
    }

    /**
     * The event time serves as the touch id: an event with a time already in the shared pool is
     * not clicked again.
     */
    private boolean shouldPerformClick(MotionEvent event) {
        return !ObjectTouchEventsManager.getInstance().touchIdAlreadyPresent(event.getEventTime());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldPerformClick(event)) {
            long pointerId = event.getEventTime();
            ObjectTouchEventsManager.getInstance().addPointerId(pointerId);
            performClick(); // o botão faz o trabalho de dar click
        }

        ObjectTouchEventsManager.getInstance()
                                .setLastTapReceiverType(ObjectTouchEventsManager.TapEventReceiverType.OBJECTEVENTSBUTTON, event);

        // imagens da reader que não tem clickevents podem receber o touch,
        // prevalece o interceptReaderTouchEvent que a imagem da reader listeners
        ObjectTouchEventsManager.getInstance()
                                .setObjectTappedCanPass(mBaseObject.interceptReaderTouchEvent());


        setPressed(true); // imita o click

        // Returning false on a down event means this view gets no more events from that gesture,
        // so the click fires on touch down.
        return false; // "passo o bolinho"
    }

    public ObjectEventsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerForReaderTouches();
    }

    private void registerForReaderTouches() {
        // Removing before adding leaves this button with only one weak entry in the manager's
        // listener list.
        ObjectTouchEventsManager.getInstance().removeListener(this);
        ObjectTouchEventsManager.getInstance().addListener(this);
    }

    @Override
    public void onReaderTouchEvent(MotionEvent event) {
        // A touch handled by the reader clears the pressed look that onTouchEvent set.
        setPressed(false);
    }
}
