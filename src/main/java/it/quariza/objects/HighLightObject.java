/*
 * Turns text-search results into highlight elements and draws them. getHighlight walks each
 * result's word rectangles and divides each by a scale taken from the result's page frame against
 * the target page size. Each rectangle is wrapped in a CustomDrawableHighLight that carries area,
 * type, z-order, page, a random id and the drawable to use. HighLightObject itself is a view that
 * shows that drawable as its background. It reports false from interceptReaderTouchEvent.
 */
package it.quariza.objects;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import it.quariza.R;
import it.quariza.pages.ObjectElement;
import it.quariza.searcher.TextStore;
import it.quariza.utils.DLog;
import it.quariza.utils.PixelRect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HighLightObject extends BaseObject {
    /**
     * Supplies the highlight elements for a page, sized to the given target page size.
     */
    public interface HighlightSource {
        List<ObjectElement> getHighlight(int issuePageNumber, PointF targetPageSize);
    }

    public static final String OBJECT_TYPE = "highlight";
    public static final String TAG = "HighLightObject";

    public static List<ObjectElement> getHighlight(final Context ctx, final int issuePageNumber,
                                                   final List<TextStore.TextResult> result,
                                                   final int drawableId, final PointF targetPageSize) {
        List<ObjectElement> highLight = new ArrayList<ObjectElement>();
        for (TextStore.TextResult tr : result) {

            RectF resultPageFrame = tr.getPageFrame();
            // só porque a página pode ser de tamanho relativo X=0.0 Y=0.0 W=1.0 H=1.0
            float targetScale = Math.max(resultPageFrame.width() / targetPageSize.x,
                                         resultPageFrame.height() / targetPageSize.y);
            // A zero-sized frame would give 0, and the later divisions would turn coordinates into
            // infinity or NaN; 1 leaves them unchanged.
            if (targetScale == 0f) {
                targetScale = 1f;
            }

            for (RectF wordRect : tr.getHighlightResult()) {
                // One element is created per word rectangle, so a result with five words adds five
                // elements.
                ObjectElement objectElement = createObjectElement(issuePageNumber, wordRect, drawableId, targetScale);
                DLog.d(TAG, String.format("ObjectElement created: pageNumber=%d ; rect=%s", issuePageNumber, wordRect));
                DLog.w(TAG, " Watch out, seems that pageSize ain't the same as rendered size!!!");
                highLight.add(objectElement);
            }
        }
        return highLight;
    }

    /**
     * Position, width and height are all divided by the same scale, so the rectangle keeps its
     * proportions.
     */
    private static ObjectElement createObjectElement(int pageNumber, RectF wordRect, int drawableId, float targetScale) {
        CustomDrawableHighLight objectElement = new CustomDrawableHighLight(drawableId);
        Map<String, Object> objectElementProperties = new HashMap<String, Object>();

        PixelRect highLightFrame = new PixelRect(wordRect.left / targetScale,
                                                 wordRect.top / targetScale,
                // como sabemos que o retângulo que temos do TextLoader nunca é o mesmo quando o pdf é aberto
                // temos de fazer o scaling do object para que tenha exatamente o mesmo tamanho da página
                // os valores do wordRect vem em Zoom 1,
                // para acomodar o tamanho real é o único
                                                 wordRect.width() / targetScale,
                                                 wordRect.height() / targetScale);

        objectElementProperties.put("area", highLightFrame);
        objectElementProperties.put("type", OBJECT_TYPE);
        objectElementProperties.put("zOrder", 100);
        objectElement.setPage(pageNumber);
        objectElement.setProperties(objectElementProperties);
        // Each element gets a new random UUID, so identical rectangles on the same page still have
        // distinct ids.
        objectElement.setObjectId(UUID.randomUUID().toString());
        return objectElement;
    }

    public static class CustomDrawableHighLight extends ObjectElement {
        /**
         * The only constructor always overwrites this initial value, so getDrawableId returns the
         * id that was passed in.
         */
        private int drawableResourceId = R.drawable.highlight_bg;

        public CustomDrawableHighLight(final int drawableResourceId) {
            this.drawableResourceId = drawableResourceId;
        }

        public int getDrawableId() {
            return drawableResourceId;
        }
    }

    public HighLightObject(final Context ctx, final int drawableId) {
        // Starts with an empty list of default images, playing set to true and hidden set to
        // false.
        this(new ArrayList(), ctx, true, false, drawableId);
    }

    public HighLightObject(final List<String> defaultImages, final Context context,
                           final boolean playing, final boolean hidden, final int drawableId) {
        super(defaultImages, context, playing, hidden);
        // The drawable given at construction becomes the whole view's background.
        final Drawable bg = context.getResources().getDrawable(drawableId);
        setBackgroundDrawable(bg);
    }

    @Override
    public void addedToSuperView() {
        // do nothing
    }

    @Override
    public boolean interceptReaderTouchEvent() {
        return false;
    }
}
