/*
 * Decodes one image file on a background executor and passes the bitmap, with its path, to a
 * weakly held callback on the main thread. loadImage builds the task, starts it only when the
 * context supplies an image executor, and returns it so the caller can track or cancel it. A
 * weakly held controller's stop flag is checked once, before decoding begins.
 */
package it.quariza.objects.fadeimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.quariza.reader.activity.ExecutorsSource;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AsyncImageLoader {
    public interface OnAsyncImageLoaded {
        void asyncImageLoaded(Bitmap image, String pathToImage);
    }

    public AsyncImageLoader() {

    }

    /**
     * Returns null, with nothing started, when ctx is not an ExecutorsSource.
     */
    public AsyncTask<Void, Void, Bitmap> loadImage(final String pathToImage, final int maxSize, Context ctx, final WeakReference<AsyncImageLoaderController> controller, final WeakReference<OnAsyncImageLoaded> callback) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {


            @Override
            protected Bitmap doInBackground(Void... unused) {
                Bitmap tmpImg = null;

                if (controller != null) {
                    AsyncImageLoaderController ctrl = controller.get();

                    // A collected controller or a raised stop flag skips decoding, so null is
                    // delivered.
                    if (ctrl != null && !ctrl.shouldStopImageLoading) {

                        int m = maxSize;
                        // A maxSize of 0, as from a view not yet measured, falls back to the
                        // biggest display size.
                        if (m == 0) {
                            m = Utils.Media.getBiggestDisplaySize(ctx.getApplicationContext());
                        }
                        // A failed read leaves tmpImg null, which still reaches the callback.
                        try {
                            tmpImg = Utils.Media.decodeFile(pathToImage, m);
                        } catch (IOException e) {

                        }
                    }
                }

                return tmpImg;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Bitmap b) {
                super.onPostExecute(b);
                if (callback != null) {
                    // If the callback target has been collected, the result is dropped.
                    OnAsyncImageLoaded delegate = callback.get();
                    if (delegate != null) delegate.asyncImageLoaded(b,pathToImage);
                }
            }
        };

        if (ctx instanceof ExecutorsSource) {
            task.executeOnExecutor(((ExecutorsSource) ctx).getImgExec());
        } else {
            task = null;
        }
        return task;
    }
}
