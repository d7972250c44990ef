/*
 * Gson's view of the session start reply; only the SessionID string is read.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class SessionInitResponse {

    @SerializedName("SessionID")
    private String sessionID;

    public String getSessionID() {
        return sessionID;
    }
}
