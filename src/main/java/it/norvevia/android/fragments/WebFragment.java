/*
 * Builds its WebView in onCreateView and returns it as the fragment's view; getWebView gives null
 * until that call has happened.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A fragment whose whole view is a WebView.
 */
public class WebFragment extends Fragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		return webView;
	}

	public WebView getWebView() {
		return webView;
	}
}
