/*
 * Exercises searching from the action bar. A query goes through the SearchView's listener and,
 * when the app lets it pass, comes back to the same activity as an ACTION_SEARCH intent. The
 * activity then opens either the categories holding the query or, when only one does, the offers
 * directly. Saved searches are read back through the suggestion provider's content URI, both in
 * savedSearches and, in one test, the way the SearchView queries suggestions from searchable.xml.
 * The other tests cover the drawer's history, deletion from settings, leaving before the answer,
 * recreation, and queries too short or blank to search.
 */
package it.norvevia.android;

import static it.norvevia.android.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.norvevia.android.fragments.CategoryFragment;
import it.norvevia.android.fragments.HistoryFragment;
import it.norvevia.android.fragments.OffersFragment;
import it.norvevia.android.fragments.PreSearchFragment;
import it.norvevia.android.fragments.SettingsFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searching from the action bar, its suggestions, the history and its deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The provider URI whose rows hold the saved searches, read with the "display" column and
     * sorted by the "date" column.
     */
    private static final Uri SAVED_SEARCHES = Uri.parse("content://it.norvevia.android.SuggestionProvider/suggestions");

    /**
     * Kept beside the activity because tests deliver new intents and recreate through it. After
     * recreate, the activity must be fetched again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void home() throws Exception {
        controller = App.launch();
        activity = controller.get();
        // Setup waits for the home categories to be resumed, then closes the drawer before any
        // test touches the action bar.
        waitFor(() -> screen(activity) instanceof CategoryFragment && screen(activity).isResumed());
        closeDrawer(activity);
    }

    private SearchView searchView() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The search item may first be found as a plain view. Clicking it turns it into the
        // SearchView, which is then waited for.
        waitFor(() -> decor.findViewById(R.id.menu_search) != null);
        if (!(decor.findViewById(R.id.menu_search) instanceof SearchView)) {
            decor.findViewById(R.id.menu_search).performClick();
            waitFor(() -> decor.findViewById(R.id.menu_search) instanceof SearchView);
        }
        return (SearchView) decor.findViewById(R.id.menu_search);
    }

    /**
     * Types and submits a query; where the app lets it through, Android's search framework hands
     * it back to the activity as ACTION_SEARCH (Robolectric has no searchable info to do it).
     */
    private void submit(String query) throws Exception {
        SearchView searchView = searchView();
        searchView.setQuery(query, false);
        // The listener sits in a private SearchView field that is read by reflection, so the app's
        // onQueryTextSubmit can be called directly. The test depends on that field name in the
        // support library.
        Field listener = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        listener.setAccessible(true);
        // By the listener contract, true means the app handled the submit itself, so no intent
        // follows. False lets the query go on as a search, and that intent is delivered by hand
        // here.
        if (!((SearchView.OnQueryTextListener) listener.get(searchView)).onQueryTextSubmit(query)) {
            controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        }
        waitFor(() -> true);
    }

    private ListView list() {
        return (ListView) view(activity, android.R.id.list);
    }

    private List<String> savedSearches() {
        // Newest first by the provider's date column. The cursor is closed once all rows have been
        // read.
        Cursor cursor = activity.getContentResolver().query(SAVED_SEARCHES, null, null, null, "date DESC");
        List<String> result = new ArrayList<String>();
        while (cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndex("display")));
        }
        cursor.close();
        return result;
    }

    private void waitForResults(String line) throws Exception {
        // The results count as ready once the offers screen has a view and its texts include the
        // given count line, such as "2 di 2 risultati".
        waitFor(() -> screen(activity) instanceof OffersFragment && screen(activity).getView() != null
                && App.texts(screen(activity).getView()).contains(line));
    }

    @Test
    public void listsTheCategoriesHoldingTheQueryAndOpensOne() throws Exception {
        submit("Samsung");
        // A query found in more than one category first lists those categories, each with its
        // offer count. The query is also saved exactly once.
        assertTrue(screen(activity) instanceof PreSearchFragment);
        assertEquals("Samsung", activity.getSupportActionBar().getTitle());
        waitFor(() -> screen(activity).getView().findViewById(R.id.container).isShown());
        assertEquals(Arrays.asList("Monitor", "1 offerta", "Lavatrici", "1 offerta", "Smartphone", "2 offerte"), rows(list()));
        assertEquals(Arrays.asList("Samsung"), savedSearches());

        tapRow(activity, list(), "Smartphone");
        waitForResults("2 di 2 risultati");
        // The title stays the query after a category is chosen, showing that the offers are still
        // a search.
        assertEquals("Samsung", activity.getSupportActionBar().getTitle());
        // In search mode the filter dialog has no query field.
        screen(activity).getView().findViewById(R.id.show_filter).performClick();
        waitFor(() -> true);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.filter_dialog_query_container).getVisibility());
    }

    @Test
    public void opensTheOnlyCategoryAtOnce() throws Exception {
        submit("iPhone");
        // With only one matching category, the offers open without the category list, as the count
        // line shows.
        waitForResults("2 di 2 risultati");
        // The category list is not kept behind the offers.
        activity.onBackPressed();
        waitFor(() -> screen(activity) instanceof CategoryFragment);
    }

    @Test
    public void leavingBeforeTheAnswerKeepsTheScreenTheUserWentTo() throws Exception {
        Fragment home = screen(activity);
        // The intent is delivered directly and the transaction run at once, so the search screen
        // is up while the service's answer is still held back. Back then leaves it, and
        // letLateAnswersArrive checks that the late answer does not take the user away from the
        // original home fragment.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "iPhone"));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof PreSearchFragment);
        activity.onBackPressed();
        letLateAnswersArrive();
        assertTrue(screen(activity) == home);
    }

    @Test
    public void clearingTheQueryOfASearchShowsTheWholeCategoryAlsoWhenRecreated() throws Exception {
        submit("Samsung");
        waitFor(() -> screen(activity).getView().findViewById(R.id.container).isShown());
        tapRow(activity, list(), "Smartphone");
        waitForResults("2 di 2 risultati");
        screen(activity).getView().findViewById(R.id.show_filter).performClick();
        waitFor(() -> true);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button and then the positive one are pressed in the filter dialog.
        // Afterwards the whole category's 6 offers replace the 2 that matched the query.
        filter.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForResults("6 di 6 risultati");

        // Recreated, it still shows the category rather than the search.
        controller.recreate();
        // After recreate the controller hands out the new activity. The old reference would point
        // at the destroyed one.
        activity = controller.get();
        waitForResults("6 di 6 risultati");
        assertEquals("Smartphone", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchesNothingForShortOrBlankQueries() throws Exception {
        Fragment home = screen(activity);
        // A one-character query brings up the minimum-length dialog and leaves the saved searches
        // empty.
        submit("a");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txt_query_min_length),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(savedSearches().isEmpty());

        // A blank query sent straight as an intent, without passing through the listener, still
        // leaves the home fragment in place.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "   "));
        waitFor(() -> true);
        assertTrue(screen(activity) == home);
    }

    @Test
    public void suggestsSavedSearchesThenTheServiceSuggestions() throws Exception {
        submit("Samsung");
        submit("Samsung");
        assertEquals("a repeated query is stored once", Arrays.asList("Samsung"), savedSearches());

        // Queried as the SearchView's suggestions adapter does, from searchable.xml.
        XmlResourceParser xml = activity.getResources().getXml(R.xml.searchable);
        while (xml.getName() == null || !xml.getName().equals("searchable")) {
            xml.next();
        }
        String ns = "http://schemas.android.com/apk/res/android";
        Uri uri = new Uri.Builder().scheme("content").authority(xml.getAttributeValue(ns, "searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();
        // The lowercase prefix "sams" matches the saved query, whose capitalisation differs, so
        // matching ignores case.
        Cursor cursor = activity.getContentResolver().query(uri, null, xml.getAttributeValue(ns, "searchSuggestSelection"),
                new String[] { "sams" }, null);

        List<String> texts = new ArrayList<String>();
        Set<String> ids = new HashSet<String>();
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            ids.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        // The saved search comes first, then the service's product names. Each row's query column
        // equals its text, so picking a suggestion searches exactly what it shows. Ids stay
        // distinct across both sources.
        assertEquals(Arrays.asList("Samsung", "Monitor Samsung Odyssey G5 27\"", "Lavatrice Samsung EcoBubble 8 kg",
                "Smartphone Samsung Galaxy S24 128 GB", "Smartphone Samsung Galaxy A55 128 GB"), texts);
        assertEquals("every row has its own id", texts.size(), ids.size());
    }

    @Test
    public void historyListsPastSearchesNewestFirstAndRunsOne() throws Exception {
        submit("Samsung");
        // The short sleep gives the two searches different stored times, so newest-first order is
        // well defined.
        Thread.sleep(5);
        submit("iPhone");
        waitForResults("2 di 2 risultati");

        tapDrawer(activity, NavigationDrawerItem.HISTORY);
        assertTrue(screen(activity) instanceof HistoryFragment);
        assertEquals("Cronologia", activity.getSupportActionBar().getTitle());
        // The later search, "iPhone", is listed first.
        assertEquals(Arrays.asList("iPhone", "Samsung"), rows(list()));

        // Tapping a history row runs that search again, showing its categories under the query as
        // the title.
        tapRow(activity, list(), "Samsung");
        assertTrue(screen(activity) instanceof PreSearchFragment);
        waitFor(() -> screen(activity).getView().findViewById(R.id.container).isShown());
        assertEquals("Samsung", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void settingsDeleteTheHistory() throws Exception {
        submit("Samsung");
        tapDrawer(activity, NavigationDrawerItem.SETTINGS);
        assertTrue(screen(activity) instanceof SettingsFragment);

        // With an entry present, deletion shows the confirmation toast and empties the provider.
        tapRow(activity, list(), activity.getString(R.string.pref_delete_history_title));
        assertEquals(activity.getString(R.string.txt_history_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(savedSearches().isEmpty());

        // Nothing left to delete: no toast.
        ShadowToast.reset();
        tapRow(activity, list(), activity.getString(R.string.pref_delete_history_title));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(savedSearches().contains("Samsung"));
    }
}
