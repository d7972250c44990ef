/*
 * Parses the reply to a question insert into a QuestionInsert and forwards it to a listener.
 * GsonHttpHandler performs the parsing with the type from getType. The result reaches the listener
 * unchecked, so it may be null. When no listener was set, the result is logged and discarded.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class QuestionInsertHandler extends GsonHttpHandler<QuestionInsert> {

    private OnQuestionInsertCompletedListener listener;

    public QuestionInsertHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        // Tells the base parser to build a QuestionInsert.
        return new TypeToken<QuestionInsert>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response, QuestionInsert parsedResponse) {
        // Set the listener before the request completes; otherwise the parsed reply never leaves
        // this handler.
        if (listener != null) {
            listener.onQuestionInsertCompleted(parsedResponse);
        } else {
            Log.e("Norvevia", "OnQuestionInsertCompletedListener not set");
        }
    }

    public void setOnQuestionInsertCompletedListener(OnQuestionInsertCompletedListener listener) {
        this.listener = listener;
    }

    public interface OnQuestionInsertCompletedListener {
        void onQuestionInsertCompleted(QuestionInsert questionInsert);
    }

}
