/*
 * Parses a question list response into a QuestionList and delivers it to a listener.
 * GsonHttpHandler performs the parsing with the type from getType, and onSuccess then hands the
 * result on. A missing listener is logged and the result dropped.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class QuestionListHandler extends GsonHttpHandler<QuestionList> {

    private QuestionListLoadedListener questionListLoadedListener;

    public QuestionListHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        // Supplies the target QuestionList class for Gson.
        return new TypeToken<QuestionList>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, QuestionList response) {
        // The parsed list is passed as is, so it may be null when the body was a JSON null.
        if (questionListLoadedListener != null) {
            questionListLoadedListener.questionListLoaded(response);
        } else {
            Log.e("Norvevia", "QuestionListLoadedListener not set");
        }
    }

    /**
     * Exposed so callers can check whether a listener is already registered before reusing the
     * handler.
     */
    public QuestionListLoadedListener getQuestionListLoadedListener() {
        return questionListLoadedListener;
    }

    public void setQuestionListLoadedListener(QuestionListLoadedListener questionListLoadedListener) {
        this.questionListLoadedListener = questionListLoadedListener;
    }

    public interface QuestionListLoadedListener {
        void questionListLoaded(QuestionList questionList);
    }

}
