/*
 * Opens the SQLite database that holds saved suggestions, at a version number the caller chooses.
 * It creates one table for the suggestions and rebuilds that table from scratch whenever the
 * version rises.
 */
package it.norvevia.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class QueryHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "suggestions.db";

	public QueryHelper(Context context, int database_version) {
		super(context, DATABASE_NAME, null, database_version);
	}
	
	public interface SuggestionColumns extends BaseColumns {
		// Il valore che viene cercato
		public final static String DISPLAY = "display";
		
		// Il valore da usare per effettuare la query
		public final static String QUERY = "query";
		public final static String TABLE_NAME = "suggestions";
		public final static String DATE = "date";
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A second insert with an existing display value deletes the old row and inserts the new
		// one, so each display string appears once. Under SQLite's type rules, the LONG
		// declaration gives date NUMERIC affinity.
		String stm = "CREATE TABLE "+ SuggestionColumns.TABLE_NAME + " ( "+
		SuggestionColumns._ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
				SuggestionColumns.DISPLAY+ " TEXT UNIQUE ON CONFLICT REPLACE, "+
				SuggestionColumns.QUERY+ " TEXT, "+
				SuggestionColumns.DATE + " LONG )";
		
		db.execSQL(stm);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Norvevia", "Upgrading database from version: "+oldVersion+" to version: "+newVersion);
		// Upgrading drops every stored row before recreating the empty table.
		db.execSQL("DROP TABLE IF EXISTS "+ SuggestionColumns.TABLE_NAME);
		onCreate(db);
	}

	

}
