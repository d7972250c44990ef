/*
 * Covers the app around the catalogue: starting with and without a network, following connectivity
 * changes, a session the service refuses, service errors, the image cache settings, the info pages
 * and the website item in the drawer. network sets Robolectric's connectivity shadow for Wi-Fi,
 * mobile and the active network in one go. broadcastConnectivity then informs the activity's
 * registered receivers, so the two are used together whenever a test changes the connection
 * mid-run. Each test starts its own activity through home, launch or prepare.
 */
package it.norvevia.android;

import static it.norvevia.android.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import it.norvevia.android.fragments.CategoryFragment;
import it.norvevia.android.fragments.InfoFragment;
import it.norvevia.android.fragments.NoConnectionFragment;
import it.norvevia.android.fragments.SettingsFragment;
import it.norvevia.android.http.NorveviaClient;

/**
 * The app's shell around the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Both network types get the same state and flags, and the active network is the Wi-Fi info or
     * null, so any of these checks in the app sees one consistent answer.
     */
    private static void network(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, connected, connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, connected, connected));
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /**
     * Android hands a receiver that an activity registered that activity as its context (Robolectric
     * would hand it the base context).
     */
    private static void broadcastConnectivity(MainActivity activity) throws Exception {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only receivers whose filter has the connectivity action are called, each with the
        // activity passed as its context.
        for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(intent.getAction())) {
                registered.getBroadcastReceiver().onReceive(activity, intent);
            }
        }
        waitFor(() -> true);
    }

    @Test
    public void startsOfflineOnTheNoConnectionScreen() throws Exception {
        // With the network off before launch, the first screen is the no-connection screen rather
        // than home.
        network(false);
        MainActivity activity = launch().get();
        waitFor(() -> true);
        assertTrue(screen(activity) instanceof NoConnectionFragment);

        // Nothing handles the Wi-Fi settings: the button does nothing.
        tap(activity, R.id.btn_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Registering an activity that filters for the Wi-Fi settings action makes the same tap
        // start that intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "WifiSettings"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "WifiSettings"),
                new IntentFilter(Settings.ACTION_WIFI_SETTINGS));
        tap(activity, R.id.btn_settings);
        assertEquals(wifiSettings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // With only the no-connection screen present, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followsTheConnectionGoingAndComingBack() throws Exception {
        MainActivity activity = home();
        Fragment home = screen(activity);
        // Losing the connection replaces the current screen with the no-connection one. Getting it
        // back restores the very same home fragment instance, not a new one.
        network(false);
        broadcastConnectivity(activity);
        assertTrue(screen(activity) instanceof NoConnectionFragment);

        network(true);
        broadcastConnectivity(activity);
        assertTrue(screen(activity) == home);
    }

    @Test
    public void startsTheSessionWhenTheConnectionComesBackToAnEmptyScreen() throws Exception {
        // Started offline, the app has no home screen yet. The connection coming back must start
        // the session and show the category grid.
        network(false);
        MainActivity activity = launch().get();
        waitFor(() -> screen(activity) instanceof NoConnectionFragment);
        network(true);
        broadcastConnectivity(activity);
        waitFor(() -> screen(activity) instanceof CategoryFragment && shown(activity, R.id.grid_view));
    }

    @Test
    public void aRefusedSessionRemovesTheSplash() throws Exception {
        // No device identity at all, the Android id shared by many devices or none: the service
        // gives no session.
        for (String androidId : new String[] { "9774d56d682e549c", null }) {
            ShadowToast.reset();
            // Each pass prepares a fresh activity, then removes the Wi-Fi MAC and the Bluetooth
            // address and sets the Android id before setup runs, so all of them are already in
            // place when the activity starts.
            ActivityController<MainActivity> controller = prepare();
            Context context = RuntimeEnvironment.getApplication();
            WifiInfo noMac = ShadowWifiInfo.newInstance();
            shadowOf(noMac).setMacAddress(null);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            MainActivity activity = controller.setup().get();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Impossibile avviare la sessione", ShadowToast.getTextOfLatestToast());
            // After the refusal no screen is left and the client stays uninitialised.
            assertNull(screen(activity));
            assertFalse(NorveviaClient.getInstance().isInited());
        }
    }

    @Test
    public void anErrorOfTheServiceIsShown() throws Exception {
        MainActivity activity = home();
        // An unknown session id makes the next request fail at the service, which shows the
        // generic error toast.
        NorveviaClient.getInstance().setSessionID("expired");
        tapRow(activity, (android.widget.AbsListView) view(activity, R.id.grid_view), "Telefonia");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Si è verificato un errore", ShadowToast.getTextOfLatestToast());
        // The screen that waited for the answer is taken away.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void settingsSwitchAndClearTheImageCache() throws Exception {
        MainActivity activity = home();
        tapDrawer(activity, NavigationDrawerItem.SETTINGS);
        assertTrue(screen(activity) instanceof SettingsFragment);
        ListView settings = (ListView) view(activity, android.R.id.list);

        // This first tap switches the cache on, as the disk file checked below shows, and reports
        // the cache cleared.
        tapRow(activity, settings, "Usa la cache delle immagini");
        assertEquals("Cache svuotata", ShadowToast.getTextOfLatestToast());

        // With the cache on, the images that Home loads are kept on disk.
        tapDrawer(activity, NavigationDrawerItem.HOME);
        // The key is the image's full address on the test service. The disk cache holds a file for
        // it once Home has loaded the image.
        String image = service() + "img/informatica.png";
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(image) != null && ImageLoader.getInstance().getDiskCache().get(image).exists());

        tapDrawer(activity, NavigationDrawerItem.SETTINGS);
        ShadowToast.reset();
        tapRow(activity, (ListView) view(activity, android.R.id.list), "Svuota la cache");
        assertEquals("Cache svuotata", ShadowToast.getTextOfLatestToast());
        // "Svuota la cache" removes that file.
        assertFalse(ImageLoader.getInstance().getDiskCache().get(image).exists());

        // Turning it off clears nothing and keeps no more images.
        ShadowToast.reset();
        tapRow(activity, (ListView) view(activity, android.R.id.list), "Usa la cache delle immagini");
        assertNull(ShadowToast.getLatestToast());
        tapDrawer(activity, NavigationDrawerItem.HOME);
        // With the cache off, the image still reaches the memory cache, under keys that begin with
        // its address, but no file is written to disk.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(image)));
        assertFalse(ImageLoader.getInstance().getDiskCache().get(image).exists());
    }

    @Test
    public void showsTheInfoPages() throws Exception {
        MainActivity activity = home();
        String[] pages = { "chi-siamo.html", "termini-condizioni-app.html", "informativa-app.html" };
        NavigationDrawerItem[] items = { NavigationDrawerItem.CHI_SIAMO, NavigationDrawerItem.TERMINI_CONDIZIONI,
                NavigationDrawerItem.INFO_PRIVACY };
        // Each info item loads its own asset page into an InfoFragment under the same title. The
        // asset must exist, and the drawer must mark the item at its ordinal as checked.
        for (int i = 0; i < items.length; i++) {
            tapDrawer(activity, items[i]);
            assertTrue(screen(activity) instanceof InfoFragment);
            assertEquals("Informazioni", activity.getSupportActionBar().getTitle());
            assertEquals("file:///android_asset/" + pages[i], shadowOf(((InfoFragment) screen(activity)).getWebView()).getLastLoadedUrl());
            assertNotNull(activity.getAssets().open(pages[i]));
            assertEquals(items[i].ordinal(), ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
        }
    }

    @Test
    public void opensTheWebsiteAndStaysOnTheScreen() throws Exception {
        MainActivity activity = home();
        Fragment home = screen(activity);
        // The website item only starts an ACTION_VIEW intent; the screen and its title stay as
        // they were.
        tapDrawer(activity, NavigationDrawerItem.GO_TO_WEBSITE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.shopsite.example"), intent.getData());
        assertTrue(screen(activity) == home);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theDrawerNeedsTheNetwork() throws Exception {
        MainActivity activity = home();
        Fragment home = screen(activity);
        network(false);
        // Offline, a drawer tap shows the no-connection toast, leaves the item unchecked and keeps
        // the current screen. No broadcast is sent here, so the app checks the network at the
        // moment of the tap.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        tapDrawer(activity, NavigationDrawerItem.SETTINGS);
        assertEquals("Nessuna connessione a Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(drawer.isItemChecked(NavigationDrawerItem.SETTINGS.ordinal()));
        assertTrue(screen(activity) == home);
    }
}
