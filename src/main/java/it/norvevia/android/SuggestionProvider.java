/*
 * Serves queries over the saved-search table that QueryHelper opens: the table itself, and search
 * suggestions for the SearchView. A suggestion query copies into a MatrixCursor, newest first, the
 * saved searches whose display text contains the keyphrase. It then asks NorveviaClient for the
 * service's autocomplete phrases, handing a SuggestionHandler that same cursor and the next free
 * id. insert and delete write the table directly, and update throws.
 */
package it.norvevia.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import it.norvevia.android.db.NorveviaColumns;
import it.norvevia.android.db.QueryHelper;
import it.norvevia.android.handlers.SuggestionHandler;
import it.norvevia.android.http.NorveviaClient;

/**
 * The saved searches (path "suggestions") and the SearchView's suggestions: the saved searches that
 * match, then the service's phrase suggestions.
 */
public class SuggestionProvider extends ContentProvider {

	public static final String AUTHORITY = "it.norvevia.android.SuggestionProvider";
	private static final int DATABASE_VERSION = 1;
	private static final int SAVED_SEARCHES = 1;
	private static final int SEARCH_SUGGEST = 2;

	/** The columns in the order that SuggestionHandler fills them. */
	private static final String[] SUGGEST_COLUMNS = { SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID };

	/**
	 * Sends the table path to SAVED_SEARCHES, and the suggestion path with or without one trailing
	 * keyphrase segment to SEARCH_SUGGEST; query throws IllegalArgumentException for any other
	 * URI.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, QueryHelper.SuggestionColumns.TABLE_NAME, SAVED_SEARCHES);
		MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
	}

	private QueryHelper helper;

	@Override
	public boolean onCreate() {
		helper = new QueryHelper(getContext(), DATABASE_VERSION);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
			case SAVED_SEARCHES:
				return db.query(QueryHelper.SuggestionColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			case SEARCH_SUGGEST:
				// The keyphrase is the first selection argument when one is given, otherwise the
				// URI's last segment, so a URI ending in /note gives "note". Null becomes an empty
				// string, so the LIKE pattern below can still be built.
				String keyphrase = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
				return suggest(db, keyphrase == null ? "" : keyphrase.trim());
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Cursor suggest(SQLiteDatabase db, String keyphrase) {
		MatrixCursor result = new MatrixCursor(SUGGEST_COLUMNS);
		// Saved rows show the platform's recent-history icon, put in the icon column as its
		// resource id written as text.
		String icon = String.valueOf(android.R.drawable.ic_menu_recent_history);
		// Finds saved searches whose display text contains the keyphrase anywhere, ordered by DATE
		// from newest.
		Cursor saved = db.query(QueryHelper.SuggestionColumns.TABLE_NAME, new String[] { NorveviaColumns._ID, NorveviaColumns.DISPLAY,
				NorveviaColumns.QUERY }, NorveviaColumns.DISPLAY + " LIKE ?", new String[] { "%" + keyphrase + "%" }, null, null,
				NorveviaColumns.DATE + " DESC");
		try {
			while (saved.moveToNext()) {
				// Indexes follow the projection above: 0 is the id, 1 the display text, 2 the
				// query. They are written in SUGGEST_COLUMNS order with a null format.
				result.addRow(new String[] { null, icon, saved.getString(1), saved.getString(2), saved.getString(0) });
			}
		} finally {
			// Closing in finally releases the cursor even if copying a row throws.
			saved.close();
		}

		// The service's rows take the ids after every saved one; -1 (nothing saved) lets the handler choose.
		Cursor max = db.rawQuery("SELECT MAX(" + NorveviaColumns._ID + ") FROM " + QueryHelper.SuggestionColumns.TABLE_NAME, null);
		int nextId = -1;
		try {
			// MAX over an empty table gives one row holding NULL, so the isNull check keeps nextId
			// at -1; saved ids up to 7 give 8.
			if (max.moveToFirst() && !max.isNull(0)) {
				nextId = max.getInt(0) + 1;
			}
		} finally {
			max.close();
		}
		// The handler gets the same cursor that is returned here, together with nextId, for the
		// service's phrases.
		NorveviaClient.getInstance().getAutocomplete(getContext(), keyphrase, new SuggestionHandler(getContext(), result, nextId));
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(QueryHelper.SuggestionColumns.TABLE_NAME, null, values);
		// The new row id is appended to the request URI, for example .../suggestions/12;
		// SQLiteDatabase.insert gives -1 when the insert fails.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// "1" makes SQLite count the rows it deletes.
		return helper.getWritableDatabase().delete(QueryHelper.SuggestionColumns.TABLE_NAME, selection == null ? "1" : selection,
				selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Saved searches are not updated");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
