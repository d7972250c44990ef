/*
 * One catalogue category read by Gson from the service's JSON: its id, title and image URL, all
 * kept as strings.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("CategoryID")
    private String id;

    @SerializedName("Title")
    private String title;

    @SerializedName("ImageUrl")
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
