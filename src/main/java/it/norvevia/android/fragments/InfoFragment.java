/*
 * Shows one of the bundled HTML pages (about us, terms, privacy) in the web view supplied by
 * WebFragment. It picks the page from the drawer item passed in the arguments and highlights that
 * item on each resume.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;

public class InfoFragment extends WebFragment {

	private static final String ASSET_BASE_FOLDER = "file:///android_asset/";
	
	public static final String EXTRA_DATA = "extra_data";
	
	private NavigationDrawerItem item;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null && args.containsKey(EXTRA_DATA)) {
			int data = args.getInt(EXTRA_DATA);
			// EXTRA_DATA holds an ordinal of NavigationDrawerItem, so the sender must store
			// item.ordinal().
			item = NavigationDrawerItem.values()[data];
		} else Log.e("Norvevia", "You must provide EXTRA_DATA to this fragment.");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// The web view is fetched only after WebFragment has built its view.
		webView = getWebView();
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.highlightItem(item);
		activity.getSupportActionBar().setTitle(R.string.info);
		
		String url = null;
		switch(item){
			case CHI_SIAMO:
				url = ASSET_BASE_FOLDER + "chi-siamo.html";
				break;
			case TERMINI_CONDIZIONI:
				url = ASSET_BASE_FOLDER + "termini-condizioni-app.html";
				break;
			case INFO_PRIVACY:
				url = ASSET_BASE_FOLDER + "informativa-app.html";
				break;
			// Drawer items other than these three load nothing and leave the web view as it was.
			default:
				Log.e("Norvevia", "Wrong EXTRA_DATA value");
				break;
		}
		
		
		if(url != null){
			webView.loadUrl(url);
		}
	}
}
