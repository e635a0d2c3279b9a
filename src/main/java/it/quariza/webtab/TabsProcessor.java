/*
 * Reads the extra tab list from the extratabs.json asset, a JSON array of objects that Jackson
 * maps to ExtraTab. The context is held weakly, so getContext throws IllegalStateException once it
 * is gone.
 */
package it.quariza.webtab;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabsProcessor {
    WeakReference<Context> context;

    public TabsProcessor (Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * A collected context and a null reference field both end in the same IllegalStateException.
     */
    public Context getContext() {
        try {
            if (context.get() == null) {
                throw new IllegalStateException("Have to define a context!");
            } else {
                return context.get();
            }
        } catch (NullPointerException e) {
            throw new IllegalStateException("Have to define a context!");
        }
    }

    public List<ExtraTab> getExtraTabsFromAssets() throws IOException {
        List<ExtraTab> result = new ArrayList<>();
        InputStream is = this.getContext().getAssets().open("extratabs.json");
        JsonParser jp = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(is);
            ObjectMapper mapper = new ObjectMapper();
            // Skip the opening array token, then read each object in turn
            jp.nextToken();
            // readValue consumes each object through its END_OBJECT, so the loop stops at the
            // first token that is not an object: [{...},{...}] gives two tabs, [] gives an empty
            // list, and [{...}, 3, {...}] gives only the first.
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                ExtraTab element = mapper.readValue(jp, ExtraTab.class);
                result.add(element);
            }
        } finally {
            if (jp != null) {
                jp.close();
            }
            is.close();
        }

        return result;
    }
}
