/*
 * Holds a guide's text, filled by Gson from the JSON field "Content".
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class Guide {

    @SerializedName("Content")
    private String guideContent;

    public String getGuideContent() {
        return guideContent;
    }

    public void setGuideContent(String guideContent) {
        this.guideContent = guideContent;
    }
}
