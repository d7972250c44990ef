package it.norvevia.android.fragments;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.norvevia.android.BadgeTextViewDrawable;
import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.ParcelableHashMap;
import it.norvevia.android.R;
import it.norvevia.android.Util;
import it.norvevia.android.adapters.OfferAdapter;
import it.norvevia.android.handlers.Offer;
import it.norvevia.android.handlers.OfferResponse;
import it.norvevia.android.handlers.OffersHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.SearchFilter;
import it.norvevia.android.http.NorveviaClient;
import it.norvevia.android.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Shows offers for a category or for a search query in one of the three modes. Pages are fetched
 * through an endless scroll listener, and every resume reloads from the first offer.
 */
public class OffersFragment extends Fragment implements View.OnClickListener,
		OfferAdapter.ExpandGroupListener, OffersHandler.OfferResponseListener {

	/**
	 * Different ways to instantiate this fragment
	 * 
	 */
	public enum Mode {
		/** Normal mode, shows the list of offers for the specified category */
		MODE_NORMAL,
		/**
		 * The user has specified a query and the proper search algorithm is
		 * executed. If the user applies some filters he leaves this mode
		 */
		MODE_SEARCH,
		/** User has refined the search via search filters */
		MODE_REFINE
	}

	/**
	 * Names of the groups for the ExpandableListView.
	 */
	private static final String[] groupFrom = new String[] { "Title" };

	/**
	 * Views containing the name of each group.
	 */
	private static final int[] groupTo = null;

	/**
	 * Names of the items for the ExpandableListView.
	 */
	private static final String[] childFrom = new String[] {
			"Summary", "BasePrice",
			"ShippingCost", "ShippingTime",
			"PaymentMode", "Seller" };
	/**
	 * Views containing each offer.
	 */
	private static final int[] childTo = null;

	/** Category ID. Non null if the user is seeing a category. */
	public static final String EXTRA_CATEGORY_ID = "extra_category_id";
	/** Category name. Non null if the user is seeing a category. */
	public static final String EXTRA_CATEGORY_NAME = "extra_category_name";

	/** User filter */
	public static final String EXTRA_FILTER = "extra_filter";

	/** To specify the mode in which you want to show offers */
	public static final String EXTRA_MODE = "extra_mode";
	/** Norvevia client */
	private final INorveviaClient client;

	/** Category Name */
	private String categoryName;

	/** Adapter for the ListView */
	private OfferAdapter adapter;

	/**
	 * Empty View to display when there's no results or to show a loading bar (and
	 * progress).
	 */
	private View emptyView;

	/** View Footer */
	private View footer;

	/** TextView displaying the number of search results */
	private TextView resultsCount;

	/** Filter Image Button */
	private ImageButton filterBtn;

	/** Guide Button */
	private ImageButton guideBtn;

	/** Q&A Button */
	private ImageButton questionsAnswers;

	/** Header container */
	private View resultsContainer;

	/** Total number of offers */
	private int totalOffersCount;
	/**
	 * Number of Offers currently being displayed. We need this value to count how
	 * many offers are being loaded.
	 */
	private int currentNumberOfItems;

	/** ListView containing the list of offers */
	private ExpandableListView listView;

	/** Scroll listener that loads more offers. A footer is shown while loading */
	private EndlessScrollListener endlessListener;
	/** MenuView Item used to search items via query */
	private MenuItem searchMenuItem;
	/** Number of offers requested at each load */
	private static int numItemsToLoad;
	/** Category ID */
	private String categoryID;
	/** Filter specified by the user */
	private SearchFilter filter;
	/**
	 * Current Mode with which this Fragment operates. You can find here the
	 * available modes: {@link OffersFragment.Mode}.
	 */
	private Mode mode;
	/** Contains brands */
	private ArrayList<ParcelableHashMap> brands;
	private View offersMainContainer;
	private View loadingContainer;

	/**
	 * A single shared client is used, so cancelling in onPause affects all of its pending
	 * requests, not just this fragment's.
	 */
	public OffersFragment() {
		super();
		client = NorveviaClient.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();

		/*
		 * Check there's a correct number of parameters passed to this fragment
		 */
		if (b == null || b.size() < 2 || b.size() > 4) {
			// When the bundle holds fewer than 2 or more than 4 entries, nothing is parsed. mode,
			// filter and brands then stay null.
			Log.e("Norvevia",
					"No arguments passed to OffersFragment. Please read the documentation of this class.");
			Toast.makeText(getActivity(), R.string.txt_see_logcat,
					Toast.LENGTH_SHORT).show();
		} else {
			/*
			 * Extract the information included in the Bundle!
			 */
			parseArguments(b);

			/* Restore old instance (if any) */
			if (savedInstanceState != null) {
				// Saved state overrides the ID, name, filter and mode taken from the arguments, so
				// a refined or cleared search keeps the mode that matches its filter.
				categoryID = savedInstanceState.getString(EXTRA_CATEGORY_ID);
				categoryName = savedInstanceState
						.getString(EXTRA_CATEGORY_NAME);
				filter = savedInstanceState.getParcelable(EXTRA_FILTER);
				mode = (Mode) savedInstanceState.getSerializable(EXTRA_MODE);
			}
			// Reset on each creation. Only the first response that carries data fills it.
			brands = new ArrayList<ParcelableHashMap>();
		}
	}

	private void parseArguments(Bundle b) {
		categoryName = b.getString(EXTRA_CATEGORY_NAME);
		categoryID = b.getString(EXTRA_CATEGORY_ID);
		filter = b.getParcelable(EXTRA_FILTER);
		if (filter == null) {
			filter = new SearchFilter();
		}
		// The mode travels as an ordinal, so reordering Mode changes the meaning of stored values.
		// A value outside Mode.values() throws ArrayIndexOutOfBoundsException.
		mode = Mode.values()[b.getInt(EXTRA_MODE, Mode.MODE_NORMAL.ordinal())];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.offers_fragment, container, false);

		listView = (ExpandableListView) v.findViewById(R.id.offers_grid);
		// The default arrow is removed; expansion is toggled through toggleGroupExpansion.
		listView.setGroupIndicator(null);
		listView.setChildDivider(new ColorDrawable(getResources().getColor(
				R.color.grey)));
		emptyView = v.findViewById(android.R.id.empty);

		/*
		 * Footer is shown while more offers are being loaded
		 */
		footer = v.findViewById(R.id.load_more);
		resultsCount = (TextView) v.findViewById(R.id.results_count);
		filterBtn = (ImageButton) v.findViewById(R.id.show_filter);
		resultsContainer = v.findViewById(R.id.results_header_container);
		/* See onClick(View) method */
		filterBtn.setOnClickListener(this);

		guideBtn = (ImageButton) v.findViewById(R.id.guide_btn);
		guideBtn.setOnClickListener(this);
		
		questionsAnswers = (ImageButton) v.findViewById(R.id.questions_answers);
		questionsAnswers.setOnClickListener(this);
		
		/* Initializes BadgeDrawable */
		initBadge();
		
		offersMainContainer = v.findViewById(R.id.offers_main_container);
		loadingContainer = v.findViewById(R.id.loading_container);

		return v;
	}

	private void initBadge() {
		Drawable[] drawables = new Drawable[] { questionsAnswers.getDrawable() };
		// The icon is wrapped so onOfferResponseReady can cast getDrawable() to
		// BadgeTextViewDrawable. This must run before any response is handled.
		Drawable d = new BadgeTextViewDrawable(questionsAnswers, drawables);
		questionsAnswers.setImageDrawable(d);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The page size is static, so it is shared by all instances. It is re-read each time the
		// activity is created, with 20 as the default.
		numItemsToLoad = prefs.getInt(Util.PREF_ITEMS_TO_LOAD, Util.DEFAULT_ITEMS_TO_LOAD);

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>(
				0);
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>(
				0);
		// The adapter starts empty and is filled one group at a time by addItemToAdapter.
		adapter = new OfferAdapter(getActivity(), groupData, groupFrom,
				groupTo, childData, childFrom, childTo);

		endlessListener = new EndlessScrollListener(
				new EndlessScrollListener.Loader() {

					@Override
					public void loadMore(int currentNumOfItems) {
						/*
						 * Here, we will overwrite the footer text so we can
						 * show the number of elements we're fetching.
						 */
						footer.setVisibility(View.VISIBLE);
						TextView tv = (TextView) footer
								.findViewById(R.id.footer_text);
						// Shows the upper end of the range being fetched, counted from the offers
						// shown and never past the total: with 40 loaded of 57 it reads 57 of 57.
						String text = getResources().getString(
								R.string.loading_items,
								Math.min(numItemsToLoad + adapter.getGroupCount(), totalOffersCount),
								totalOffersCount);
						tv.setText(text);
						// Appends to the list: the offset is the number of offers shown (the
						// list's count also holds expanded details) and previous results are kept.
						doSearch(adapter.getGroupCount(), filter, false);
					}
				});

		/* Set the expand group listener */
		adapter.setExpandGroupListener(this);

		listView.setOnScrollListener(endlessListener);
		listView.setAdapter(adapter);
		
		listView.setEmptyView(emptyView);
	}

	@Override
	public void onResume() {
		super.onResume();

		/*
		 * Here I perform the REST request to the server as soon as the Fragment
		 * is resumed.
		 */

		/* Highlight the right item in the NavigationDrawer */
		((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.HOME);

		/*
		 * Update the title of the ActionBar to correspond the current category
		 * name or the search query
		 */
		String title;
		// Normal mode titles by category, while search and refine modes title by the query.
		if (mode == Mode.MODE_NORMAL) {
			title = categoryName;
		} else {
			title = filter.getQuery();
		}
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				title);

		// Always restarts at offset 0 and clears the adapter, since onPause cancelled anything
		// still in flight.
		doSearch(0, filter, true);
	}

	@Override
	public void onPause() {
		// Pending requests are cancelled so no response arrives for a paused fragment. onResume
		// loads again from scratch.
		super.onPause();

		/* Cancel all pending requests */
		client.cancelAllRequests(true);
	}

	/**
	 * Performs a REST search request
	 * 
	 * @param startSubset
	 *            Number of offer to start from
	 * @param sf
	 *            Search Filter
	 * @param clearPreviousResults
	 *            If true, the current results (if any) saved in the Adapter
	 *            will be cleared
	 */
	private void doSearch(int startSubset, SearchFilter sf,
			boolean clearPreviousResults) {

		// Offset 0 is a fresh load: the whole list is hidden behind the loading view. Later pages
		// only show the footer.
		if (startSubset == 0) {
			loadingContainer.setVisibility(View.VISIBLE);
			offersMainContainer.setVisibility(View.GONE);
		}

		// Set to the offset here; the response then adds the received count, so it ends as offset
		// + page size received.
		currentNumberOfItems = startSubset;
		// A new handler is created per request, each reporting back to this fragment.
		OffersHandler handler = new OffersHandler(getActivity()
				.getApplicationContext(), getFragmentManager());
		handler.setListener(this);

		if (clearPreviousResults) {
			adapter.clear();
		}

		if (startSubset == 0) {
			resultsContainer.setVisibility(View.GONE);
		}

		// Normal mode needs both name and ID. Without them no request is sent and the loading view
		// stays up. In the other modes the request is sent even after the null check logs.
		if (mode == Mode.MODE_NORMAL) {
			if (categoryName == null || categoryID == null) {
				Log.e("Norvevia", "Error: categoryName or CategoryID is null");
			} else {
				client.getListaOfferte(getActivity().getApplicationContext(),
						categoryID, sf, startSubset, numItemsToLoad, handler);
			}
		} else {
			if (categoryID == null || sf == null) {
				Log.e("Norvevia",
						"[OffersFragment] Error: filter or category ID is null");
			}
			client.search(getActivity().getApplicationContext(), categoryID,
					sf, startSubset, numItemsToLoad, handler);
		}
	}

	/**
	 * Saves the category ID, the category name, the filter and the mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// ID, name, filter and mode are kept across recreation.
		outState.putString(EXTRA_CATEGORY_ID, categoryID);
		outState.putString(EXTRA_CATEGORY_NAME, categoryName);
		outState.putParcelable(EXTRA_FILTER, filter);
		outState.putSerializable(EXTRA_MODE, mode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the dialog to refine searches
	 */
	private void showFilterDialog() {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.
		FragmentManager fm = getFragmentManager();

		FilterDialogFragment dialogFragment = new FilterDialogFragment();
		Bundle b = new Bundle(3);
		b.putParcelableArrayList(FilterDialogFragment.EXTRA_BRAND_LIST, brands);
		b.putParcelable(FilterDialogFragment.EXTRA_SEARCH_FILTER, filter);
		// The mode is passed as an ordinal, like EXTRA_MODE.
		b.putInt(FilterDialogFragment.EXTRA_MODE, mode.ordinal());

		dialogFragment.setArguments(b);

		// Here we set the listner to the dialogFragment so the user
		// can send filter data to the fragment.
		dialogFragment.setListener(new FilterDialogFragment.FilterDialogListener() {

			@Override
			public void applyFilter(SearchFilter sf) {
				/* Get filtered list of offers and update adapter */
				filter = sf;
				
				// A non-blank query switches to refine mode. A null or blank query falls back to
				// normal mode, which requires a category name in doSearch.
				if (filter.getQuery() != null && filter.getQuery().trim().length() > 0) {
					mode = Mode.MODE_REFINE;
				} else {
					mode = Mode.MODE_NORMAL;
				}
				
				// A page still pending for the previous filter must not reach the new list.
				client.cancelAllRequests(true);
				doSearch(0, filter, true);

			}

		});
		dialogFragment.show(fm, null);
	}

	/**
	 * Add an item to the adapter
	 * 
	 * @param offer
	 */
	private void addItemToAdapter(Offer offer) {

		/* Create the GroupView */
		Map<String, String> group = new HashMap<String, String>(2);
		// Each group has exactly one child, and that child is the same map as the group. The
		// childFrom keys are read from it.
		List<Map<String, String>> child = new ArrayList<Map<String, String>>(1);

		/*
		 * Fills the group with data taken from the Offer object fetched from the
		 * remote server
		 */
		group.put("Title", offer.getTitle());
		// These keys are not in groupFrom; they ride along in the same map.
		group.put("ImageUrl", offer.getImageUrl());
		group.put("OfferID", offer.getId());

		/*
		 * Add info to the children view
		 */
		group.put("Summary", offer.getSummary());
		group.put("BasePrice", offer.getBasePrice());
		group.put("ShippingCost", offer.getShippingCost());
		group.put("ShippingTime", offer.getShippingTime());
		// Filled by getPaymentMethods in onOfferResponseReady before this call.
		group.put("PaymentMode", offer.getParsedPaymentOptions());
		group.put("Seller", offer.getSeller());
		child.add(group);

		/* Add the items to the adapter */
		adapter.addGroup(group);
		adapter.addChild(child);

	}

	@Override
	public void onClick(View v) {

		/*
		 * What kind of view is it that was clicked???
		 */

		Fragment f = null;
		Bundle b = null;

		// The filter button opens a dialog in place; the other two replace this fragment.
		switch (v.getId()) {
		case R.id.show_filter:
			showFilterDialog();
			break;
		case R.id.guide_btn:
			f = new GuideFragment();
			b = new Bundle(2);
			b.putString(GuideFragment.EXTRA_CATEGORY_ID, categoryID);
			b.putString(GuideFragment.EXTRA_CATEGORY_NAME, categoryName);
			break;
		case R.id.questions_answers:
			f = new QuestionListFragment();
			b = new Bundle(3);
			b.putInt(QuestionListFragment.EXTRA_MODE, QuestionListFragment.Mode.MODE_NORMAL.ordinal());
			
			b.putString(QuestionListFragment.EXTRA_CATEGORY_ID, categoryID);
			b.putString(QuestionListFragment.EXTRA_CATEGORY_NAME, categoryName);
			
			break;
		default:
			Log.e("Norvevia", "OnClickListner not set for view " + v);
			break;
		}

		if (f != null) {
			if (b != null) {
				f.setArguments(b);
			}

			/* Replace whatever is in the fragment_container view with this fragment */
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.content_frame, f);

			// Back returns here, and onResume then reloads the offers.
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Yields the list of payment methods for this offer
	 * 
	 * @param offer
	 * @return a String representing the payment methods
	 */
	private String getPaymentMethods(Offer offer) {
		/* Append to the string the declined payment method */
		StringBuilder result = new StringBuilder();
		// The raw value must be non-null. Codes are comma separated, so "0,2" gives the bank
		// transfer and PayPal texts. A token with spaces such as " 2" fails parsing and is
		// skipped.
		StringTokenizer tok = new StringTokenizer(offer.getRawPaymentMethods()
				.trim(), ",");
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			try {
				int code = Integer.parseInt(s);
				int stringID;
				switch (code) {
				case 0:
					stringID = R.string.txt_bank_transfer;
					break;
				case 1:
					stringID = R.string.txt_credit_card;
					break;
				case 2:
					stringID = R.string.txt_paypal;
					break;
				case 3:
					stringID = R.string.txt_cache_on_delivery;
					break;
				case 4:
					stringID = R.string.txt_bank_loan;
					break;
				case 5:
					stringID = R.string.txt_postepay;
					break;
				default:
					Log.e("Norvevia",
							"Error: unknown payment method");
					stringID = R.string.txt_unknown;
					break;
				}
				// Unknown numeric codes still add the unknown text.
				result.append(getString(stringID) + ", ");
			} catch (NumberFormatException e) {
				Log.e("Norvevia",
						"Error while parsing payment option for: "
								+ offer.toString());
				e.printStackTrace();
			}
		}

		if (result.length() > 0) {
			// Drops the trailing separator: "A, B, " becomes "A, B". If every token was skipped,
			// the result is the unspecified text.
			result.delete(result.lastIndexOf(","), result.length());
		} else {
			/* That is, unspecified */
			result.append(getString(R.string.txt_unspecified));
		}

		return result.toString();
	}

	@Override
	public boolean toggleGroupExpansion(int group) {
		if (listView.isGroupExpanded(group)) {
			listView.collapseGroup(group);
		} else {
			listView.expandGroup(group);
		}

		// Returns the state after toggling.
		return listView.isGroupExpanded(group);
	}

	@Override
	public void onOfferResponseReady(OfferResponse obj) {

		// Views are touched only while the fragment is attached.
		if (isAdded()) {
			/*
			 * The response may arrive when the fragment is no longer attached
			 * to its activity
			 */

			offersMainContainer.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
			
			/* Update number of current visited items/offers */
			currentNumberOfItems += obj.getOffers().size();
			/* Hide the footer shown while loading */
			if (footer.getVisibility() == View.VISIBLE) {
				footer.setVisibility(View.GONE);
			}

			resultsContainer.setVisibility(View.VISIBLE);
			/* Check whether or not it is possible to see the shopping guide */
			boolean hasGuide = "1".equals(obj.isHasGuide());
			/* Update the number of questions */
			int numQuestions = obj.getQuestionsCount();
			((BadgeTextViewDrawable)questionsAnswers.getDrawable()).setCounter(numQuestions);
			
			/* Get total number of offers returned by the search engine */
			totalOffersCount = obj.getRowsCount();
			/* Add the offers to the adapter */
			for (Offer o : obj.getOffers()) {
				o.setParsedPaymentOptions(getPaymentMethods(o));
				addItemToAdapter(o);
			}
			resultsCount.setText(getString(R.string.txt_num_results,
					currentNumberOfItems, totalOffersCount));
			/*
			 * loadDone expects a boolean representing whether or not there are
			 * more offers to load from the server
			 */
			boolean moreElementsToLoad = adapter.getGroupCount() < totalOffersCount;

			endlessListener.loadDone(moreElementsToLoad);

			// Brands are collected from the first non-empty response only. Later pages and refined
			// searches do not change them. Duplicates are dropped using contains, that is equals.
			if (brands.size() <= 0) {
				/*
				 * Only fill the list if there's no previous info, skipping
				 * duplicates
				 */
				int addedBrands = 0, brandsSize = obj.getBrands().size();
				for (Iterator<ParcelableHashMap> iterator = obj.getBrands()
						.iterator(); iterator.hasNext()
						&& addedBrands < brandsSize;) {
					ParcelableHashMap item = iterator.next();
					if (!brands.contains(item)) {
						brands.add(item);
						addedBrands++;
					}
				}
			}

			/* If the flag has been set, make the GuideBtn visible */
			if (hasGuide) {
				guideBtn.setVisibility(View.VISIBLE);
			} else {
				guideBtn.setVisibility(View.GONE);
			}

		}

	}

}
