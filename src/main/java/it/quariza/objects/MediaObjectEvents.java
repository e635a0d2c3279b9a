/*
 * Adds to the object events a callback for when media playback ends.
 */
package it.quariza.objects;

public interface MediaObjectEvents extends ObjectEvents {
    void onPlaybackFinished();
}
