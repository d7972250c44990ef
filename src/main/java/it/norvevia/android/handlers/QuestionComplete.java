/*
 * A question together with its answers, as Gson reads it from the service's JSON. It holds the
 * category id, title, text, author and creation date, then the Answers array as a list of Answer.
 * The JSON keys Title, Description, UserName and CreationDate land in the question-prefixed
 * fields.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionComplete {

    @SerializedName("CategoryID")
    private String categoryID;

    @SerializedName("Title")
    private String questionTitle;

    @SerializedName("Description")
    private String questionDescription;

    @SerializedName("UserName")
    private String questionUsername;

    @SerializedName("CreationDate")
    private String questionCreationDate;

    /**
     * Gson leaves this null when the JSON has no Answers key, so callers get null rather than an
     * empty list.
     */
    @SerializedName("Answers")
    private List<Answer> answers;

    public String getCategoryID() {
        return categoryID;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getQuestionDescription() {
        return questionDescription;
    }

    public String getQuestionUsername() {
        return questionUsername;
    }

    public String getQuestionCreationDate() {
        return questionCreationDate;
    }

    public List<Answer> getAnswers() {
        return answers;
    }
}
