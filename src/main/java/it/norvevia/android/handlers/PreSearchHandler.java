/*
 * Parses a JSON array of string-to-string objects, such as [{"k":"v"}], and delivers the list to a
 * listener. GsonHttpHandler parses the body with the type from getType, and onSuccess forwards the
 * result. A missing listener is logged.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class PreSearchHandler extends GsonHttpHandler<List<Map<String, String>>> {

    private LoadedListener listener;

    public PreSearchHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        // The TypeToken keeps the nested generic type so each element becomes a Map<String,
        // String>.
        return new TypeToken<List<Map<String, String>>>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonData, List<Map<String, String>> response) {
        // No null check on the response: a JSON null body reaches the listener as null.
        if (listener != null) {
            listener.onLoadCompleted(response);
        } else {
            Log.e("Norvevia", "LoadedListener not set");
        }
    }

    public void setListener(LoadedListener listener) {
        this.listener = listener;
    }

    public interface LoadedListener {
        void onLoadCompleted(List<Map<String, String>> response);
    }

}
