/*
 * Static helpers shared by the app's screens: preference keys and limits, a network check based on
 * Wi-Fi and mobile data, a dialog that keeps asking until a connection exists, stream copying, and
 * EditText validators that put an error message on the field when they fail. The validators return
 * a boolean so callers can combine them; checkEmail runs the pattern and then the length check.
 * checkWifiAtLaunch swaps the no-connection screen into the content frame when isNetworkAvailable
 * is false.
 */
package it.norvevia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import it.norvevia.android.fragments.NoConnectionFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class Util
{
	/**
	 * Default page size for lists.
	 */
	public static final int DEFAULT_ITEMS_TO_LOAD = 20;
	
	public static final String TAG = "Norvevia";
	/**
	 * Taken from Util's own package at class load, not from the manifest.
	 */
	public final static String APP_PACKAGE_NAME = Util.class.getPackage().getName();
	public static final String PREF_USE_CACHE = "pref_use_cache";
	public static final String PREF_CLEAR_CACHE = "pref_clear_cache";
	public static final String PREF_DELETE_HISTORY = "pref_delete_history";
	public static final String PREF_SHOULD_SAVE_USERNAME_EMAIL = "pref_should_save_username_email";

	public static final String PREF_USERNAME = "pref_username";
	public static final String PREF_EMAIL = "pref_email";
	public static final String PREF_ITEMS_TO_LOAD = "pref_items_to_load";

	/**
	 * Matched against the whole input by Pattern.matches in checkEmail.
	 */
	public static final String EMAIL_PATTERN = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

	public static final int LENGTH_MIN = 2;
	public static final int LENGTH_MAX = 50;

	private static final String REDIRECT_BASE_URL = "http://jws.shopsite.example/offerGoA.aspx?o=";

	public static Uri getRedirectUrl(String offerId)
	{
		// The offer id is appended as is, with no encoding.
		return Uri.parse(REDIRECT_BASE_URL + offerId);
	}

	public static boolean isNumeric(String str)
	{
		if (str == null)
		{
			return false;
		}
		str = str.trim();
		// Accepts an optional minus and digits, with an optional dot or comma fraction: " -3,5 "
		// passes after trimming, while "1.", "1e3" and "+2" fail.
		return str.matches("-?\\d+([\\.,]\\d+)?"); // match a decimal number
	}

	public static boolean isNetworkAvailable(Context context)
	{
		boolean result = true;
		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo dataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// Wi-Fi counts only when it is actually connected.
			result = wifiInfo != null && wifiInfo.isConnected();
			if (!result)
			{
				// Mobile data only has to be available, not connected, to count.
				result = dataInfo != null && dataInfo.isAvailable();
			}
		}
		else
		{
			Log.e("Norvevia", "Context is null");
			// A null context counts as no network.
			result = false;
		}
		
		return result;
	}

	public static void showWifiSettingsDialog(final Context context)
	{
		final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.txt_no_internet).setMessage(R.string.txt_check_internet_settings)
				.setPositiveButton(R.string.txt_settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Opens the system Wi-Fi settings; this path leaves the dialog to the
						// platform's default button handling.
						context.startActivity(wifiSettingsIntent);
					}
				}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Continuo a mostrare il dialog finché non sarà attivo il wifi o i dati mobili
						if (!isNetworkAvailable(context))
						{
							// The dialog is not cancelable, so while there is still no connection
							// Cancel shows a fresh copy and the user cannot dismiss it.
							showWifiSettingsDialog(context);
						}
						else
						{
							dialog.dismiss();
						}
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; a read or write error reaches the caller,
	 * and neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		while (true)
		{
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
			{
				break;
			}
			os.write(bytes, 0, count);
		}
	}

	public static boolean checkEmail(Context context, EditText email)
	{
		boolean valid;
		// On a pattern mismatch the length check is skipped, so only the format error is shown.
		if (!Pattern.matches(EMAIL_PATTERN, email.getText()))
		{
			valid = false;
			email.setError(context.getString(R.string.error_wrong_email));
		}
		else
		{
			// Valid addresses must also be 2 to 50 characters long.
			valid = checkLengthBetween(context, email, LENGTH_MIN, LENGTH_MAX);
		}
		return valid;
	}

	public static boolean checkNotEmpty(Context context, EditText et)
	{
		boolean valid;
		if (TextUtils.isEmpty(et.getText()))
		{
			valid = false;
			et.setError(context.getString(R.string.error_length_not_empty));
		}
		else
		{
			valid = true;
		}
		return valid;
	}

	public static boolean checkLengthBetween(Context context, EditText et, int lengthMin, int lengthMax)
	{
		boolean valid = true;
		// Both bounds are inclusive: with 2 and 50, lengths 2 and 50 pass, while 1 and 51 fail and
		// get the error formatted with both limits.
		if (et.length() < lengthMin || et.length() > lengthMax)
		{
			valid = false;
			et.setError(context.getString(R.string.error_length_between, lengthMin, lengthMax));
		}
		return valid;
	}
	
	public static void checkWifiAtLaunch(Context context, FragmentManager fragmentManager)
	{
		// Does nothing when a network is available; otherwise the no-connection screen is put on
		// the back stack.
		if (!Util.isNetworkAvailable(context))
		{
			Fragment newFrag = new NoConnectionFragment();
			fragmentManager.beginTransaction().replace(R.id.content_frame, newFrag).addToBackStack(null).commit();
		}
	}
}
