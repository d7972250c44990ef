/*
 * Inflates the splash layout without attaching it to the container, leaving the fragment manager
 * to add the returned view.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.norvevia.android.R;

/**
 * Shown while the session starts.
 */
public class SplashFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash_fragment, container, false);
	}
}
