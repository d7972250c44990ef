/*
 * A list of questions read by Gson: the Questions array plus the RowsCount number sent alongside
 * it.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionList {

    @SerializedName("Questions")
    private List<Question> questions;

    @SerializedName("RowsCount")
    private int rowsCount;

    public List<Question> getQuestions() {
        return questions;
    }

    public int getRowsCount() {
        return rowsCount;
    }
}
