/*
 * One answer as Gson reads it from the service's JSON: its creation date, user name and text, each
 * kept as the string sent.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("CreationDate")
    private String creationDate;

    @SerializedName("UserName")
    private String username;

    @SerializedName("Description")
    private String description;

    public String getCreationDate() {
        return creationDate;
    }

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }
}
