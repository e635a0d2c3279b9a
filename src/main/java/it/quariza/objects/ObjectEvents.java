/*
 * Callbacks an object receives on a click and when it appears or disappears, tagged with whether a
 * screen change or a page change caused it.
 */
package it.quariza.objects;

public interface ObjectEvents {

    public enum VisibilityChangeType {
        SCREEN_CHANGED,
        PAGE_CHANGED
    }

    void onClick();

    void onAppear(VisibilityChangeType visibilityChange);

    void onDisappear(VisibilityChangeType visibilityChange);

}
