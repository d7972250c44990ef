/*
 * Lists SuggestionProvider's saved-search table one line per row, newest first, and passes the
 * stored query of a tapped row to MainActivity's handleSearch. The query is run again on every
 * resume, so searches saved while the screen was away show up on return.
 */
package it.norvevia.android.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.db.NorveviaColumns;

/**
 * Lists the saved searches, newest first; a tap runs that search again.
 */
public class HistoryFragment extends ListFragment {

	private static final Uri SUGGESTIONS_URI = Uri.parse("content://it.norvevia.android.SuggestionProvider/suggestions");

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.HISTORY);

		Cursor cursor = getActivity().getContentResolver().query(SUGGESTIONS_URI, null, null, null,
				NorveviaColumns.DATE + " DESC");
		// The first resume creates the adapter; later resumes swap in the fresh cursor with
		// changeCursor, which also closes the previous one.
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		if (adapter == null) {
			setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, cursor,
					new String[] { NorveviaColumns.DISPLAY }, new int[] { android.R.id.text1 }, 0));
		} else {
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A cursor adapter's item is its cursor moved to that position, so QUERY is read from the
		// tapped row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		((MainActivity) getActivity()).handleSearch(cursor.getString(cursor.getColumnIndex(NorveviaColumns.QUERY)));
	}
}
