/*
 * Hosts the app's navigation drawer and the single content frame whose fragment changes with each
 * drawer tap, search submission, connectivity loss or client startup. onCreate builds the drawer
 * and image loader, then picks the first screen: a no-connection screen, a splash that waits for
 * NorveviaClient.init to call initDone or initFailed, the screen restored by the system, or the
 * home item. selectItem maps a drawer position onto NavigationDrawerItem by ordinal, so the
 * drawer_items array and the enum must stay in the same order. Preference and connectivity
 * listeners are registered only between onResume and onPause, and onPause also cancels the
 * client's pending requests.
 */
package it.norvevia.android;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.norvevia.android.fragments.CategoryFragment;
import it.norvevia.android.fragments.HistoryFragment;
import it.norvevia.android.fragments.InfoFragment;
import it.norvevia.android.fragments.NoConnectionFragment;
import it.norvevia.android.fragments.PreSearchFragment;
import it.norvevia.android.fragments.QuestionListFragment;
import it.norvevia.android.fragments.SettingsFragment;
import it.norvevia.android.fragments.SplashFragment;
import it.norvevia.android.http.NorveviaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ActionBarActivity implements NorveviaClient.InitCompleteListener
{
	/**
	 * Missing key reads as true, so the drawer opens on the first launch and the flag is then
	 * stored as false.
	 */
	private static final String PREFS_FIRST_LAUNCH = "prefs_first_launch";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Drawer position last selected or highlighted; saved in onSaveInstanceState and read back by
	 * onCreate when the client is already initialised.
	 */
	private int currentCheckedItem;
	private Menu menu;

	private static final String TEXT = "text";
	private static final String ICON = "icon";

	private String[] titles = null;
	private int[] icons = null;

	private SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	private ConnectivityChangeReceiver connectivityReceiver;

	private boolean isRestoringState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		connectivityReceiver = new ConnectivityChangeReceiver(getSupportFragmentManager());

		// Kept for initDone, which runs after the async init and must not reselect home on a
		// recreated activity that still shows its restored screen.
		isRestoringState = savedInstanceState != null;

		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		// Reacts only to the two cache keys; any other preference key falls through both branches.
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Turning the disk-cache option on or off rebuilds the image loader so the new
				// cacheOnDisk flag takes effect.
				if (key.equals(Util.PREF_USE_CACHE))
				{
					configImageLoader();

					// Caches are wiped only when the option has just been switched on.
					if (sharedPreferences.getBoolean(key, false))
					{
						clearCache();
					}
				}
				else if (key.equals(Util.PREF_CLEAR_CACHE))
				{
					clearCache();
				}
			}
		};

		// Configurazione image loader
		configImageLoader();

		// drawer items titles
		titles = getResources().getStringArray(R.array.drawer_items);

		// drawer items icons
		TypedArray typedArray = getResources().obtainTypedArray(R.array.drawer_icons);
		// Holds one drawable resource id per drawer title; getResourceId returns 0 for an entry
		// that is not a resource.
		icons = new int[typedArray.length()];
		for (int i = 0; i < icons.length; i++)
		{
			icons[i] = typedArray.getResourceId(i, 0);
		}
		// A TypedArray must be recycled after use; the ids were already copied into icons.
		typedArray.recycle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
		{
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				// Invalidating makes onPrepareOptionsMenu run again, which shows or hides the
				// search item to match the drawer state.
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				// While the drawer is open the bar shows the application label instead of the
				// current screen's title.
				getSupportActionBar().setTitle(getApplicationInfo().labelRes);
				supportInvalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Set the drawer shadow
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		}
		else
		{
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		}
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, titles)
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView v = (TextView) super.getView(position, convertView, parent);
				Drawable icon = getResources().getDrawable(icons[position]);
				v.setCompoundDrawables(icon, null, null, null);
				return v;
			}

		});

		// The SimpleAdapter replaces the ArrayAdapter set above
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>(titles.length);
		for (int i = 0; i < titles.length; i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			// SimpleAdapter binds a String to an ImageView by trying it as an integer resource id
			// first, so the id is stored as its decimal text.
			map.put(ICON, Integer.toString(icons[i]));
			map.put(TEXT, titles[i]);
			data.add(map);
		}
		String[] from = { ICON, TEXT };

		mDrawerList.setAdapter(new SimpleAdapter(this, data, R.layout.drawer_list_item, from, new int[] { R.id.drawer_item_icon,
				R.id.drawer_item_text }));

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// commit writes the flag synchronously, before the drawer opens.
		if (prefs.getBoolean(PREFS_FIRST_LAUNCH, true))
		{
			prefs.edit().putBoolean(PREFS_FIRST_LAUNCH, false).commit();
			mDrawerLayout.openDrawer(mDrawerList);
		}

		// With no network the no-connection screen is shown and client initialisation is not
		// started here.
		if (!Util.isNetworkAvailable(this))
		{
			Fragment nextFrag = new NoConnectionFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFrag).addToBackStack(null).commit();
		}
		else if (!NorveviaClient.getInstance().isInited())
		{
			initClient();
		}
		else if (isRestoringState)
		{
			// The FragmentManager restores the visible fragment itself, so only the checked drawer
			// position has to be recovered.
			currentCheckedItem = savedInstanceState.getInt("current_checked_item");
		}
		else
		{
			selectItem(0);
		}
	}

	private void configImageLoader()
	{
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true);
		// The disk cache follows the user preference (off by default); the memory cache is always
		// on.
		boolean useCache = prefs.getBoolean(Util.PREF_USE_CACHE, false);
		imageOptionsBuilder.cacheOnDisk(useCache);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(
				imageOptionsBuilder.build()).build();

		ImageLoader imgLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton; destroying it first lets init take the new
		// configuration instead of keeping the old one.
		if (imgLoader.isInited())
		{
			imgLoader.destroy();
		}
		imgLoader.init(config);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so onNewIntent can reach the SearchView and write the submitted query back into it.
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView;

		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryRefinementEnabled(true);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newQuery)
			{
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String newQuery)
			{
				boolean handled = true;
				// Returning true stops the SearchView from sending the search; e.g. "a" (length 1)
				// shows the error dialog, while "ab" returns false and the query goes on to the
				// searchable activity.
				if (newQuery.length() < 2)
				{
					AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.txt_error)
							.setMessage(R.string.txt_query_min_length).setCancelable(true)
							.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
				else
				{
					handled = false;
				}
				return handled;
			}
		});
		// Ties the view to this activity's searchable configuration, which is what turns a
		// submitted query into an ACTION_SEARCH intent.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.clearFocus();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The search item is hidden while the drawer covers the content.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.menu_search).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Without a network the tap only shows a toast and unchecks the tapped row, so the
			// highlight does not move to a screen that was never opened.
			if (!Util.isNetworkAvailable(MainActivity.this))
			{
				Toast.makeText(MainActivity.this, R.string.txt_no_internet, Toast.LENGTH_SHORT).show();
				// deseleziono il drawer item dal quale provengo
				mDrawerList.setItemChecked(position, false);
			}
			else
			{
				selectItem(position);
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return this search intent rather than the one that
		// started the activity.
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			// menu is null until onCreateOptionsMenu has run, so the SearchView update is skipped
			// in that case.
			if (menu != null)
			{
				SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
				// Per evitare che lancii di nuovo la query
				searchView.setQuery(query, false);
				searchView.clearFocus();
			}

			Log.d("Norvevia", "OnNewIntent");

			// Records the query as a recent suggestion, with the same text stored for the query
			// and for the displayed label, before the results screen opens.
			ContentValues values = new ContentValues();
			Uri uri = Uri.parse("content://it.norvevia.android.SuggestionProvider/suggestions");
			values.put("date", System.currentTimeMillis());
			values.put("query", query);
			values.put("display", query);
			getContentResolver().insert(uri, values);
			handleSearch(query);
		}
		else
		{
			super.onNewIntent(intent);
		}
	}

	private void selectItem(int position)
	{
		mDrawerList.setItemChecked(position, true);

		boolean addToStack = true;
		Bundle args = null;
		Fragment fragment = null;

		// The position is used as an enum ordinal, so a position at or beyond the number of
		// constants throws ArrayIndexOutOfBoundsException.
		NavigationDrawerItem item = NavigationDrawerItem.values()[position];
		switch (item)
		{
			case HOME:
				fragment = new CategoryFragment();
				break;
			case HISTORY:
				fragment = new HistoryFragment();
				break;
			case SETTINGS:
				fragment = new SettingsFragment();
				break;
			case USER_QUESTION_LIST:
				fragment = new QuestionListFragment();
				args = new Bundle(1);
				args.putInt(QuestionListFragment.EXTRA_MODE, QuestionListFragment.Mode.MODE_USER_QUESTIONS.ordinal());
				break;
			// Opens the website in another activity; fragment stays null, so the content frame and
			// the title are left unchanged.
			case GO_TO_WEBSITE:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.shopsite.example"));
				startActivity(intent);
				break;
			case CHI_SIAMO:
			case TERMINI_CONDIZIONI:
			case INFO_PRIVACY:
				fragment = new InfoFragment();
				args = new Bundle(1);
				// The drawer position (5, 6 or 7 for these three items) tells InfoFragment which
				// page to show.
				args.putInt(InfoFragment.EXTRA_DATA, position);
				break;
			default:
				Log.e(Util.TAG, "Click on an unknown NavigationDrawerItem");
				break;
		}

		if (fragment != null)
		{
			if (args != null)
			{
				fragment.setArguments(args);
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();

			// Aggiungo il fragment agli item del backstack solo se ho già un fragment nella activity
			// e se tale fragment non è la splash.
			// Se è l'home cancello l'intero backstack
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Example: on home (CategoryFragment), tapping position 2 puts the transaction on the
			// back stack, so Back returns to home; tapping home itself, or leaving an empty frame
			// or the splash, is not stacked.
			if (currentFragment == null || position == 0 || currentFragment instanceof SplashFragment)
			{
				addToStack = false;
			}
			if (addToStack)
			{
				trans.addToBackStack(null);
			}
			// Going home pops every stacked screen first, so home ends up as the root with nothing
			// under it.
			if (position == 0 && fm.getBackStackEntryCount() > 0)
			{
				clearBackStack();
			}

			// commitAllowingStateLoss lets this run from initDone even after the state has been
			// saved, at the cost of the change being lost if the activity is then recreated.
			trans.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
			// update the title
			getSupportActionBar().setTitle(titles[position]);
		}

		if (mDrawerLayout.isDrawerOpen(mDrawerList))
		{
			mDrawerLayout.closeDrawer(mDrawerList);
		}

		// Updated even when no fragment was shown, as for the website item.
		currentCheckedItem = position;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with the unregister calls in onPause; unregistering a receiver that was never
		// registered throws, so the two must stay balanced.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		unregisterReceiver(connectivityReceiver);
		
		// Pending client requests are dropped whenever the activity leaves the foreground.
		NorveviaClient.getInstance().cancelAllRequests(true);
	}

	public void handleSearch(String query)
	{
		// Null, empty or whitespace-only queries open nothing.
		if (query == null || query.trim().length() == 0)
		{
			return;
		}

		Fragment newFragment = new PreSearchFragment();
		Bundle args = new Bundle(1);
		args.putString(PreSearchFragment.EXTRA_QUERY, query);
		newFragment.setArguments(args);
		// The results screen goes on the back stack, so Back returns to the screen the search
		// started from.
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, newFragment, null).commit();
	}

	/**
	 * Shows the splash while NorveviaClient initializes; initDone or initFailed follows.
	 */
	public void initClient()
	{
		Fragment splashFrag = new SplashFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, splashFrag).commitAllowingStateLoss();
		// This activity is passed both as the Context and as the InitCompleteListener that
		// receives initDone or initFailed.
		NorveviaClient.getInstance().init(this, this);
	}

	@Override
	public void initDone()
	{
		// The splash is removed only if it is still in the frame.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frag != null && frag instanceof SplashFragment)
		{
			getSupportFragmentManager().beginTransaction().remove(frag).commit();
		}

		// Mi accerto che solo come prima selezione effettivamente effettui una selezione.
		// In caso di configurationChange (e quindi restoring state) l'unica cosa che mi
		// importa è evidenziare l'item selezionato; se però la splash ha preso il posto della
		// schermata ripristinata, rimuoverla lascerebbe il frame vuoto, quindi seleziono la home.
		if (!isRestoringState || frag instanceof SplashFragment)
		{
			selectItem(0);
		}
	}
	
	public void highlightItem(NavigationDrawerItem item)
	{
		// The ordinal doubles as drawer position; items at or beyond the number of drawer titles
		// are ignored.
		int position = item.ordinal();
		// Check perchè per ora ho fatto che certi item non vengono aggiunti al side drawer
		if (position < titles.length)
		{
			currentCheckedItem = position;
			mDrawerList.setItemChecked(position, true);
		}
	}

	private void clearCache()
	{
		// Clears nothing and shows no toast when the loader has not been initialised.
		ImageLoader imgLoader = ImageLoader.getInstance();
		if (imgLoader.isInited())
		{
			imgLoader.clearDiskCache();
			imgLoader.clearMemoryCache();
			Toast.makeText(MainActivity.this, R.string.txt_cache_cleared, Toast.LENGTH_SHORT).show();
		}
	}

	private void clearBackStack()
	{
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate variant
		// finishes before the replace that follows is committed.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void initFailed()
	{
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Removes whatever fragment holds the frame, which after initClient is the splash.
		getSupportFragmentManager().beginTransaction().remove(frag).commit();
		Toast.makeText(MainActivity.this, R.string.txt_failed_init, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads when it is restoring state.
		outState.putInt("current_checked_item", currentCheckedItem);
	}

	@Override
	public void onBackPressed()
	{
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The no-connection screen ends the activity on Back instead of popping back to what lies
		// under it.
		if (currentFragment instanceof NoConnectionFragment)
		{
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
