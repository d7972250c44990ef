/*
 * Holds one forum-style question, filled by Gson from the annotated keys. Two questions are equal
 * when their IDs match. Questions order by last answer date, fall back to numeric ID when a date
 * can't be parsed, and are treated as equal when neither works.
 */
package it.norvevia.android.handlers;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Question implements Comparable<Question> {

    @SerializedName("AnswersCount")
    private int answersCount;

    @SerializedName("LastAnswerDate")
    private String lastAnswerDate;

    @SerializedName("LastAnswerUserName")
    private String lastAnswerUserName;

    @SerializedName("QuestionID")
    private String questionID;

    @SerializedName("Title")
    private String title;

    public int getAnswersCount() {
        return answersCount;
    }

    public void setAnswersCount(int answersCount) {
        this.answersCount = answersCount;
    }

    public String getLastAnswerDate() {
        return lastAnswerDate;
    }

    public void setLastAnswerDate(String lastAnswerDate) {
        this.lastAnswerDate = lastAnswerDate;
    }

    public String getLastAnswerUserName() {
        return lastAnswerUserName;
    }

    public void setLastAnswerUserName(String lastAnswerUserName) {
        this.lastAnswerUserName = lastAnswerUserName;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Question) {
            Question q = (Question) o;
            // Compares only the IDs; a null ID on the argument throws, while a null ID on this
            // object just gives false.
            result = q.getQuestionID().equals(this.getQuestionID());
        }
        return result;
    }

    @Override
    public int compareTo(Question other) {
        int result;
        // Created per call, so every comparison parses with a format that no other comparison
        // shares.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            Date otherLastAnswerDate = sdf.parse(other.getLastAnswerDate());
            Date myLastAnswerDate = sdf.parse(getLastAnswerDate());
            // A positive result means this question's last answer is later than the other's.
            result = myLastAnswerDate.compareTo(otherLastAnswerDate);
        } catch (ParseException | NullPointerException e) {
            Log.e("Norvevia", "Error parsing question date", e);
            // Fall back to ordering by numeric question ID
            try {
                int otherId = Integer.parseInt(other.getQuestionID());
                int myId = Integer.parseInt(getQuestionID());
                // Example: IDs "12" and "7" give 12 - 7 = 5, so this question orders after the
                // other.
                result = myId - otherId;
            } catch (NumberFormatException e2) {
                Log.e("Norvevia", "Error parsing question ID", e2);
                // Returns 0 when both the dates and the IDs fail, leaving the pair unordered.
                result = 0;
            }
        }
        return result;
    }
}
