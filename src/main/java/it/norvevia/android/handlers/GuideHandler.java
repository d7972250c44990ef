/*
 * Parses a single guide object from the HTTP response and passes it to the registered listener.
 * GsonHttpHandler parses the body with the type from getType, and onSuccess then forwards the
 * result. A null result is logged rather than forwarded, and so is a missing listener.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class GuideHandler extends GsonHttpHandler<Guide> {

    private GuideLoadedListener guideLoadedListener;

    public GuideHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        return new TypeToken<Guide>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response, Guide guide) {
        // A JSON null body parses to null, so this branch keeps listeners from receiving null.
        if (guide == null) {
            Log.e("Norvevia", "GuideHandler response is null");
        } else if (guideLoadedListener != null) {
            guideLoadedListener.onGuideLoaded(guide);
        } else {
            // Reached when no listener was set before the response arrived; the guide is dropped.
            Log.e("Norvevia", "GuideLoadedListener not set");
        }

    }

    public void setGuideLoadedListener(GuideLoadedListener listener) {
        this.guideLoadedListener = listener;
    }

    public interface GuideLoadedListener {
        void onGuideLoaded(Guide guide);
    }
}
