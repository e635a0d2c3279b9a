/*
 * Base for media objects. It holds the parsed source URI, a weak reference to the map of target
 * objects and the action list. Click, appear, disappear and playback-finished events go to an
 * ActionableObject under the names onClick, onAppear, onDisappear and onPlaybackFinished.
 * setActions has to run before any of these events, because it is the only place where actionable
 * is created.
 */
package it.quariza.objects;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import it.quariza.pages.ObjectElement;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class MediaObject extends BaseObject implements MediaObjectEvents, ActionableObject.Actionable {

    protected String basePath;
    protected Uri resourceUri;
    protected String src;
    /**
     * Held weakly so that this object does not keep the target map alive; it stays null when no
     * targets are given.
     */
    protected WeakReference<Map<String, BaseObject>> weakTargets;
    protected List<Map<String, Object>> actions;
    protected ActionableObject actionable;
    protected ReaderViewPager reader;
    protected int mMediaLoop = 0;


    public MediaObject(List<String> defaultImages, String src, String basePath,
                       Map<String, BaseObject> targets, Context context, boolean playing, boolean hidden) {

        super(defaultImages, context, playing, hidden);

        this.basePath = basePath;
        this.src = src;

        // resourceUri stays null when there is no src, and subclasses check for that before
        // playing.
        if (src != null)
            resourceUri = Uri.parse(src);

        if (targets != null)
            weakTargets = new WeakReference<Map<String, BaseObject>>(targets);

    }

    @Override
    public List<Map<String, Object>> actions() {
        return this.actions;
    }

    @Override
    public void setActions(List<Map<String, Object>> actions) {
        this.actions = actions;
        // Each call replaces the previous ActionableObject. The events button becomes clickable
        // only here, silently.
        actionable = new ActionableObject(weakTargets, actions, this);
        eventsButton.setClickable(true);
        eventsButton.setSoundEffectsEnabled(false);

    }

    @Override
    public View reader() {
        return reader;
    }

    @Override
    public void setReader(ReaderViewPager reader) {
        this.reader = reader;
    }

    @Override
    public boolean interceptReaderTouchEvent() {
        // MediaObject returns true and HighLightObject returns false. ObjectEventsButton passes
        // this value to the touch manager's can-pass flag.
        return true; // voglio che vada avanti a processare
    }

    @Override
    public void onClick(View v) {
        // eseguo le azioni
        actionable.doAction("onClick");
        super.onClick(v);
    }

    @Override
    public void onAppear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onAppear(visibilityChange);

        // The autoplay check runs after the inherited appear handling and before the onAppear
        // actions.
        if (initialPlayingState)
            setPlaying(true);

        // eseguo le azioni
        actionable.doAction("onAppear");
    }

    @Override
    public void onDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {
        // The media is closed before the onDisappear actions and before the inherited disappear
        // handling.
        close();
        actionable.doAction("onDisappear");
        super.onDisappear(visibilityChange);
    }

    public void setMediaInLoop(int loop) {
        mMediaLoop = loop;
    }

    public int getMediaInLoop() {
        return mMediaLoop;
    }

    public void close() {
        // TODO: metodo del media player per chiudere la risorsa
    }

    public void sendAnalytics() {
        // The parent is expected to be a PageView whose grandparent is the ReaderViewPager; any
        // other parent type makes these casts throw.
        PageView pageView = (PageView) getParent();
        if(pageView != null) {

            ReaderViewPager readerView = (ReaderViewPager)pageView.getParent().getParent();
            EventTracker eventTracker = new EventTracker(getContext());
            ObjectElement objectElement = getObjectElement();

            // Analytics are sent with the pager's current item index only when both the object
            // element and the pager exist.
            if (objectElement != null && readerView != null) {
                eventTracker.sendAnalytics(readerView.getCurrentItem(), objectElement);
            }
        }
    }

    @Override
    public void onPlaybackFinished() {
        // Subclasses that override this call it after their own handling, so the
        // onPlaybackFinished actions run last.
        actionable.doAction("onPlaybackFinished");
    }

    @Override
    public String toString() {
        return String.format("defaultImages: %s - basePath %s - src: %s", defaultImages().toString(), basePath, src);
    }
}
