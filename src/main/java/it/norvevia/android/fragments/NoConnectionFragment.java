/*
 * Shows a no-connection screen whose single button opens the system Wi-Fi settings.
 */
package it.norvevia.android.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.norvevia.android.R;

import java.util.List;

public class NoConnectionFragment extends Fragment implements
		View.OnClickListener {

	private Button btnSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.no_connection_fragment, container,
				false);
		btnSettings = (Button) v.findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_settings:

			// An implicit intent for the system settings screen that lists Wi-Fi networks.
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			PackageManager pm = getActivity().getPackageManager();
			// The settings screen is launched only if some activity can handle the intent. With no
			// match the tap does nothing, which avoids the ActivityNotFoundException that
			// startActivity throws for an unresolved intent.
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			boolean isSafe = false;
			if (activities.size() > 0) {
				isSafe = true;
			}

			if (isSafe) {
				startActivity(intent);
			}

			break;
		default:
			Log.e("Norvevia", "No OnClickListener for View: " + v);
			break;
		}
	}
}
