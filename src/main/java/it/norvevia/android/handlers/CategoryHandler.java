/*
 * Receives a JSON array of categories through the shared Gson handler and hands the parsed
 * collection to a listener. The base class parses the body using the type from getType, and then
 * onSuccess forwards the result. The listener must be set before the response arrives, or the
 * result is only logged as missing.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.http.Header;

public class CategoryHandler extends GsonHttpHandler<Collection<Category>> {

    private CategoryLoadedListener loadedListener;

    public CategoryHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Collection<Category> response) {
        // A null response, for example a JSON null body, is still passed on to the listener
        // unchanged.
        if (loadedListener != null) {
            loadedListener.onLoadDone(response);
        } else {
            Log.e("Norvevia", "LoadedListener not set");
        }
    }

    @Override
    protected Collection<Category> parseResponse(String rawJson, boolean isFailure) throws Throwable {
        // Delegates straight to the Gson parsing in GsonHttpHandler.
        return super.parseResponse(rawJson, isFailure);
    }

    @Override
    public Type getType() {
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // build Category objects instead of plain maps.
        return new TypeToken<Collection<Category>>() {}.getType();
    }

    public CategoryLoadedListener getLoadedListener() {
        return loadedListener;
    }

    public void setLoadedListener(CategoryLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public interface CategoryLoadedListener {
        void onLoadDone(Collection<Category> response);
    }

}
