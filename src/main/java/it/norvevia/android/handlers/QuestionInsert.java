package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class QuestionInsert {

    /**
     * 0 when the service stored the question or answer.
     */
    @SerializedName("Status")
    private int status;

    /**
     * The service's message.
     */
    @SerializedName("Description")
    private String description;

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
