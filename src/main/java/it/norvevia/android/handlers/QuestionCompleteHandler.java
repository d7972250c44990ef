/*
 * Parses a QuestionComplete object from the response and passes it to the registered listener. The
 * parsing happens in GsonHttpHandler, which uses the type from getType. The listener receives
 * whatever was parsed, including null for a JSON null body, and a missing listener is only logged.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class QuestionCompleteHandler extends GsonHttpHandler<QuestionComplete> {

    private QuestionCompleteLoadedListener listener;

    public QuestionCompleteHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Type getType() {
        // Gives the base parser the concrete QuestionComplete class to build.
        return new TypeToken<QuestionComplete>() {
        }.getType();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response, QuestionComplete parsedResponse) {
        // Unlike the guide and offers handlers, this one forwards a null result without checking.
        if (listener != null) {
            listener.onQuestionCompleteLoaded(parsedResponse);
        } else {
            Log.e("Norvevia", "QuestionCompleteLoadedListener not set");
        }
    }

    public void setQuestionCompleteLoadedListener(QuestionCompleteLoadedListener listener) {
        this.listener = listener;
    }

    public interface QuestionCompleteLoadedListener {
        void onQuestionCompleteLoaded(QuestionComplete questionComplete);
    }
}
