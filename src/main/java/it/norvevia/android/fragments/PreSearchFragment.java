package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.handlers.PreSearchHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.SearchFilter;
import it.norvevia.android.http.NorveviaClient;

import java.util.List;
import java.util.Map;

/**
 * Asks the server which categories match a query. Exactly one match opens its offers directly;
 * otherwise the matches are listed.
 */
public class PreSearchFragment extends ListFragment implements
		AdapterView.OnItemClickListener, PreSearchHandler.LoadedListener {

	/** Query the user is searching for */
	public static final String EXTRA_QUERY = "query";

	/** Query the user wrote */
	private String query;

	/** Data containing the categories in which the user's query has been found */
	private List<Map<String, String>> data;

	/** Progress bar shown while loading */
	private ProgressBar progress;

	/** Container view */
	private View container;

	/** Used to determine whether the asynchronous task has finished or not */
	private boolean loaded;

	/** Handler of the pending request, cleared when the Fragment is paused */
	private PreSearchHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();

		// Without a query this returns early and query stays null.
		if (b == null || !b.containsKey(EXTRA_QUERY)) {
			Log.e("Norvevia",
					"Error! You must provide EXTRA_QUERY to this fragment");
			return;
		}

		query = b.getString(EXTRA_QUERY);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pre_search_fragment, container,
				false);
		this.container = v.findViewById(R.id.container);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// We set an ItemClickListener to the items of the list
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		/* Highlight the right item in the NavigationDrawer */
		((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.HOME);

		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(query);

		/*
		 * Here I perform the REST request to the server as soon as the Fragment
		 * is resumed.
		 */

		handler = new PreSearchHandler(getActivity()
				.getApplicationContext(), getFragmentManager());
		// A new handler is created on every resume, so the pre-search runs again each time.
		handler.setListener(this);

		/*
		 * Hide the container until the result has been parsed
		 */
		setLoaded(false);

		INorveviaClient client = NorveviaClient.getInstance();
		client.preSearch(getActivity(), query, handler);
	}

	@Override
	public void onPause() {
		super.onPause();
		// An answer that arrives once the user has left must not reach this Fragment; onResume
		// asks again.
		handler.setListener(null);
		NorveviaClient.getInstance().cancelAllRequests(true);
	}

	/**
	 * Sets the list
	 * 
	 * @param data
	 *            used to set the adapter
	 */
	private void setAdapter(List<Map<String, String>> data) {

		// A single category skips the list and replaces this fragment. An empty result shows an
		// empty list.
		if (data.size() == 1) {
			launchSearch(data.get(0), true);
		} else {
			String[] from = { "Title", "RowCount" };
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
					android.R.layout.simple_list_item_2, from, new int[] {
							android.R.id.text1, android.R.id.text2 });

			/* Here we isolate the number of offers */
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					boolean myViewBinderWasUsed = false;

					// Only the count view is handled here. Returning false lets the adapter bind
					// text1 itself.
					if (view.getId() == android.R.id.text2) {
						TextView tv = (TextView) view;
						try {
							// RowCount selects the plural form and is also the formatted number.
							int quantity = Integer.parseInt(textRepresentation);
							tv.setText(getResources().getQuantityString(
									R.plurals.txt_num_offers, quantity,
									quantity));
						} catch (NumberFormatException ex) {
							/* Not a number: show the fallback text */
							Log.e("Norvevia", "Exception: "
									+ textRepresentation + " is not a number");
							ex.printStackTrace();
							// -1 is used as both the plural selector and the shown number.
							tv.setText(getResources().getQuantityString(
									R.plurals.txt_num_offers, -1, -1));
						}

						myViewBinderWasUsed = true;
					}

					return myViewBinderWasUsed;
				}
			});

			setListAdapter(adapter);
		}

	}

	private void launchSearch(Map<String, String> map, boolean removeView) {
		// ID and name make 4 entries, within the 2 to 4 that OffersFragment accepts. Its title in
		// search mode comes from the query; the name serves once a cleared query leaves that mode.
		String categoryID = map.get("CategoryID");
		SearchFilter sf = new SearchFilter();
		sf.setQuery(query);

		Fragment newFragment = new OffersFragment();

		/*
		 * The offers are shown in search mode, with the query in the filter
		 * and the ID of the selected category.
		 */
		Bundle b = new Bundle(4);
		b.putString(OffersFragment.EXTRA_CATEGORY_ID, categoryID);
		b.putString(OffersFragment.EXTRA_CATEGORY_NAME, map.get("Title"));
		b.putParcelable(OffersFragment.EXTRA_FILTER, sf);
		b.putInt(OffersFragment.EXTRA_MODE,
				OffersFragment.Mode.MODE_SEARCH.ordinal());
		newFragment.setArguments(b);

		FragmentManager fm = getFragmentManager();

		/*
		 * If requested, pop the back stack first so this PreSearch is not
		 * kept behind the OffersFragment.
		 */
		if (removeView) {
			// Pops the top back-stack entry, so Back from the offers does not return to this list.
			fm.popBackStackImmediate();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.content_frame, newFragment, null);
		transaction.addToBackStack(null);

		transaction.commit();
	}

	private boolean isLoaded() {
		return loaded;
	}

	private void setLoaded(boolean loaded) {
		this.loaded = loaded;

		// Exactly one of progress bar and container is visible at a time.
		if (isLoaded()) {
			progress.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions match because the adapter was built from this same list.
		Map<String, String> map = data.get(position);
		launchSearch(map, false);
	}

	@Override
	public void onLoadCompleted(List<Map<String, String>> result) {
		// Kept so onItemClick can map a position back to its category.
		this.data = result;
		setAdapter(data);
		setLoaded(true);
	}

}
