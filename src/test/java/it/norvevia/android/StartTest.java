/*
 * Drives MainActivity through Robolectric's lifecycle as a launcher would, then checks the home
 * grid, the navigation drawer and what survives recreation or a restore from saved state. Each
 * test builds its activity with the App helpers prepare or launch. It then polls with waitFor
 * until the screen has switched, because the switch from splash to categories happens after the
 * lifecycle calls return.
 */
package it.norvevia.android;

import static it.norvevia.android.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.norvevia.android.fragments.CategoryFragment;
import it.norvevia.android.fragments.SettingsFragment;
import it.norvevia.android.fragments.SplashFragment;

import java.util.Arrays;

/**
 * The start, from the launcher to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void showsTheSplashThenTheMacroCategories() throws Exception {
        ActivityController<MainActivity> controller = prepare().create();
        MainActivity activity = controller.get();
        // Fragment commits made in onCreate are applied later, so this runs them now and lets the
        // splash be checked before start and resume.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof SplashFragment);

        // The rest of the lifecycle is driven by hand; the wait expects exactly three macro
        // categories as children of the grid.
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> screen(activity) instanceof CategoryFragment && shown(activity, R.id.grid_view)
                && ((ViewGroup) view(activity, R.id.grid_view)).getChildCount() == 3);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Informatica", "Elettrodomestici", "Telefonia"), texts(view(activity, R.id.grid_view)));
        // Position 0 in the drawer list is the entry shown as selected on the home screen.
        assertEquals(0, ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
    }

    @Test
    public void opensTheDrawerOnTheFirstLaunchOnly() throws Exception {
        MainActivity first = launch().get();
        assertTrue(((DrawerLayout) first.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        waitFor(() -> screen(first) instanceof CategoryFragment);

        // A second launch in the same test comes after the first one, so the drawer must stay
        // closed this time.
        MainActivity second = launch().get();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void aRecreatedActivityKeepsItsDrawerSelection() throws Exception {
        ActivityController<MainActivity> controller = prepare().setup();
        waitFor(() -> screen(controller.get()) instanceof CategoryFragment);
        tapDrawer(controller.get(), NavigationDrawerItem.SETTINGS);

        // recreate saves and restores instance state in the same controller, and the restored
        // fragment resumes later, hence the isResumed wait.
        controller.recreate();
        MainActivity activity = controller.get();
        waitFor(() -> screen(activity) != null && screen(activity).isResumed());
        assertTrue(screen(activity) instanceof SettingsFragment);
        assertEquals(NavigationDrawerItem.SETTINGS.ordinal(), ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
    }

    @Test
    public void aRestoredActivityWithoutASessionStartsAgainAtHome() throws Exception {
        // The process died on Settings: the screens' state comes back, the session does not.
        ActivityController<MainActivity> before = prepare().setup();
        waitFor(() -> screen(before.get()) instanceof CategoryFragment);
        tapDrawer(before.get(), NavigationDrawerItem.SETTINGS);
        Bundle saved = new Bundle();
        // This sequence stands in for the process dying: only the Bundle reaches the new activity
        // built by setup(saved).
        before.pause().saveInstanceState(saved).stop().destroy();

        MainActivity activity = prepare().setup(saved).get();
        waitFor(() -> screen(activity) instanceof CategoryFragment && shown(activity, R.id.grid_view));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }
}
