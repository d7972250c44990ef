/*
 * Holds one search suggestion phrase, taken by Gson from the JSON key "PhraseSuggest".
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class Suggestion {

    @SerializedName("PhraseSuggest")
    private String phraseSuggest;

    public String getPhraseSuggest() {
        return phraseSuggest;
    }

    public void setPhraseSuggest(String phraseSuggest) {
        this.phraseSuggest = phraseSuggest;
    }
}
