package it.norvevia.android.db;

import android.provider.BaseColumns;

/**
 * These names match QueryHelper.SuggestionColumns. Keep the values identical.
 */
public interface NorveviaColumns extends BaseColumns {
	
	// Il valore che viene cercato
	public final static String DISPLAY = "display";
	
	// Il valore da usare per effettuare la query
	public final static String QUERY = "query";
	public final static String DATE = "date";
	
	
}
