/*
 * Shows the buying guide for one category as HTML in a web view. onCreateView wires the views and
 * onActivityCreated creates the callback handler. Each onResume reads the category from the
 * arguments, sets the title, shows the loading view and asks the shared client for the guide. The
 * client answers through onGuideLoaded, which reveals the content and loads the HTML, and the back
 * button pops the fragment stack.
 */
package it.norvevia.android.fragments;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.handlers.Guide;
import it.norvevia.android.handlers.GuideHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.NorveviaClient;

public class GuideFragment extends Fragment implements
		GuideHandler.GuideLoadedListener, View.OnClickListener {

	public static final String EXTRA_CATEGORY_NAME = "extra_category_name";
	public static final String EXTRA_CATEGORY_ID = "extra_category_id";
	private GuideHandler handler;
	private String categoryName;
	private String categoryID;
	private INorveviaClient mClient;
	private ImageButton backBtn;

	private View loadingContainer;
	private View mainContainer;
	private WebView webView;
	private TextView headerTitle;


	public GuideFragment() {
		// The client is taken once, at construction, from the shared instance.
		mClient = NorveviaClient.getInstance();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.guide_layout, container, false); 
		webView = (WebView) v.findViewById(R.id.webView);
		loadingContainer = v.findViewById(R.id.loading_container);
		mainContainer = v.findViewById(R.id.guide_main_container);
		headerTitle = (TextView) mainContainer.findViewById(R.id.header_title);
		backBtn = (ImageButton) v.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		
		// API lvl 11 and up fix
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasTouchscreen()){
			webView.getSettings().setDisplayZoomControls(false);
		}
		
		
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume hands this handler to the client, and it runs after this method, so the handler
		// is set by then.
		handler = new GuideHandler(getActivity().getApplicationContext(), getFragmentManager());
		handler.setGuideLoadedListener(this);
	}
	
	private boolean hasTouchscreen() {
		PackageManager pm = getActivity().getPackageManager();
		
		return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Evidenzio l'item corretto nel drawer
		((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.HOME);
		
		Bundle args = getArguments();
		// Without arguments nothing is requested, and the containers keep the visibility the
		// layout gives them.
		if(args != null){
			categoryID   = args.getString(EXTRA_CATEGORY_ID);
			categoryName = args.getString(EXTRA_CATEGORY_NAME);
			
			// Set the title in ActionBar 
			ActionBarActivity act = (ActionBarActivity) getActivity();
			ActionBar ab = act.getSupportActionBar();
			ab.setTitle(categoryName);
			
			loadingContainer.setVisibility(View.VISIBLE);
			mainContainer.setVisibility(View.GONE);

			// Every resume, including a return from the back stack, asks for the guide again.
			mClient.getCategoryGuide(categoryID, handler);
		} else Log.e("Norvevia", "Arguments not provided to GuideFragment");
	}	
	
	@Override
	public void onGuideLoaded(Guide guide) {
		loadingContainer.setVisibility(View.GONE);
		mainContainer.setVisibility(View.VISIBLE);
		
		headerTitle.setText(R.string.txt_guida_acquisti);
		String content = guide.getGuideContent();

		// An empty or null guide body leaves the web view blank, while the main view is still
		// shown.
		if(TextUtils.isEmpty(content)) {
			Log.e("Norvevia", "Guide content is null");
		} else {
			// With a null base URL the HTML has no origin of its own, so relative links and images
			// in it have nothing to resolve against.
			getWebView().loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
	}

	public WebView getWebView(){
		return this.webView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				// Pops the top back stack entry right away rather than scheduling it.
				getFragmentManager().popBackStackImmediate();
			break;
		}
	}

}
