/*
 * Turns a JSON array of suggestions into rows appended to a caller-supplied MatrixCursor.
 * GsonHttpHandler parses the array with the type from getType. onSuccess then strips HTML from
 * each phrase and adds a row with sequential IDs starting from maxId.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.database.MatrixCursor;
import android.text.Html;

import com.google.gson.reflect.TypeToken;

import it.norvevia.android.R;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class SuggestionHandler extends GsonHttpHandler<List<Suggestion>> {

    /**
     * Owned by the caller; this handler only appends rows and never clears or closes it.
     */
    private MatrixCursor cursor;
    private int maxId;

    public SuggestionHandler(Context context, MatrixCursor cursor, int maxId) {
        // With a null FragmentManager, a failed request only shows the error toast and does not
        // pop the back stack.
        super(context, null);
        this.cursor = cursor;
        // A maxId of -1 is replaced by 1000, so row IDs then start at 1000.
        this.maxId = maxId == -1 ? 1000 : maxId;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, String rawJsonResponse,
                          List<Suggestion> suggestions) {
        // The list is used without a null check, so a JSON null body would throw here.
        final int maxLen = suggestions.size();
        for (int i = 0; i < maxLen; i++) {
            Suggestion item = suggestions.get(i);
            // Html.fromHtml removes markup and decodes entities, so the cursor stores plain text.
            String text = Html.fromHtml(item.getPhraseSuggest()).toString();
            // The plain text fills two columns. IDs grow by list index: with maxId 1000 and three
            // suggestions the rows get 1000, 1001 and 1002.
            cursor.addRow(new String[]{null, String.valueOf(R.drawable.empty_drawable), text, text, String
                    .valueOf(maxId + i)});
        }
    }

    @Override
    public Type getType() {
        return new TypeToken<List<Suggestion>>() {
        }.getType();
    }
}
