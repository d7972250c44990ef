/*
 * Handles a session-initialisation response by parsing a SessionInitResponse and passing only its
 * session ID to a listener. GsonHttpHandler parses the body using the type from getType. onSuccess
 * extracts the ID and calls the listener; with no listener set it only logs.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class SessionHandler extends GsonHttpHandler<SessionInitResponse> {

    private OnSessionInited sessionInitedListener;

    public SessionHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        // Tells the base parser to build a SessionInitResponse.
        return new TypeToken<SessionInitResponse>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, SessionInitResponse response) {
        if (sessionInitedListener != null) {
            // Dereferences the response with no null check, so a JSON null body throws here
            // instead of being logged.
            sessionInitedListener.sessionInited(response.getSessionID());
        } else {
            Log.e("Norvevia", "SessionInitedListener not set");
        }
    }

    public void setSessionInitedListener(OnSessionInited sessionInitedListener) {
        this.sessionInitedListener = sessionInitedListener;
    }

    /**
     * Lets callers check which listener, if any, will receive the session ID.
     */
    public OnSessionInited getSessionInitedListener() {
        return sessionInitedListener;
    }

    public interface OnSessionInited {
        void sessionInited(String sessId);
    }
}
