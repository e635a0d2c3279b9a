/*
 * Holds a stop flag shared, through weak references, with background image loads.
 */
package it.quariza.objects.fadeimageview;

public class AsyncImageLoaderController {
    public volatile boolean shouldStopImageLoading = false;

    public AsyncImageLoaderController() {

    }
};
