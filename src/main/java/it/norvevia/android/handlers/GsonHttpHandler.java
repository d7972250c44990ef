package it.norvevia.android.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import it.norvevia.android.R;

import java.lang.reflect.Type;

import org.apache.http.Header;

/**
 * Base class for all the handlers
 *
 * @param <MyType> the class that the handler is capable to deserialize
 */
public abstract class GsonHttpHandler<MyType> extends BaseJsonHttpResponseHandler<MyType> {

    private Gson gson = new GsonBuilder().serializeNulls().create();
    private JsonParser parser = new JsonParser();
    private FragmentManager fragmentManager;
    private Context context;

    /**
     * fm and context may be null, as SuggestionHandler passes a null fm, and onFailure checks both
     * before use.
     */
    public GsonHttpHandler(Context context, FragmentManager fm) {
        fragmentManager = fm;
        this.context = context;
    }

    @Override
    protected MyType parseResponse(String rawJson, boolean isFailure) throws Throwable {
        MyType response = null;
        // Failure bodies are never parsed, so the response is always null on failure. Malformed
        // JSON throws out of this method.
        if (!isFailure) {
            JsonElement elem = parser.parse(rawJson);
            // getType() must return the full generic type, or Gson cannot build typed collections.
            response = gson.fromJson(elem, getType());
        }
        return response;
    }

    /**
     * Implemented by subclasses to return the correct class type
     *
     * @return The type of the deserialized response, needed for gson deserialization
     */
    public abstract Type getType();

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawResponse, MyType response) {
        // Called when the request fails (possibly in a separate Thread!)
        Log.e("Norvevia", "Error: " + rawResponse, throwable);
        // Use a runnable to post this to the MainThread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The back stack is popped only when it has an entry, which undoes the screen that
                // was waiting for this request.
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }
                if (context != null) {
                    Toast.makeText(context, R.string.txt_error_occurred, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        // call the runnable using an Handler referring to the Main Thread Looper
        Handler handler = new Handler(Looper.getMainLooper());
        // Fragment transactions and toasts must run on the main thread, so the work is posted
        // instead of run on the calling thread.
        handler.post(runnable);
    }

    /**
     * Can be overridden for better progress report
     */
    @Override
    public void onProgress(final int bytesWritten, final int totalSize) {
    }

}
