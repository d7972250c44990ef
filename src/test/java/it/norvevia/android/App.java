package it.norvevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.norvevia.android.http.NorveviaClient;
import it.norvevia.stub.CatalogueService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: the catalogue service's replacement on this machine, the
 * manifest's permissions granted, MainActivity started by the launcher; then taps as a user.
 */
public final class App {

    private static String serviceUrl;

    private App() {
    }

    /** Starts the service replacement once per sandbox and points NorveviaClient at it. */
    public static synchronized String service() throws Exception {
        if (serviceUrl == null) {
            serviceUrl = new CatalogueService().start(0);
            System.setProperty("norvevia.base_url", serviceUrl);
        }
        return serviceUrl;
    }

    /** A new start: no session yet, the manifest's permissions granted, MainActivity created. */
    public static ActivityController<MainActivity> launch() throws Exception {
        return prepare().setup();
    }

    /** The host before the launch: the service, no session, the manifest's permissions granted. */
    public static ActivityController<MainActivity> prepare() throws Exception {
        service();
        Field instance = NorveviaClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** Launches and waits for the home screen's macro categories. */
    public static MainActivity home() throws Exception {
        MainActivity activity = launch().get();
        waitFor(() -> shown(activity, R.id.grid_view) && ((ViewGroup) view(activity, R.id.grid_view)).getChildCount() > 0);
        return activity;
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The screen did not change in time");
    }

    /** Gives an answer still on its way half a second to reach the main looper, and runs it. */
    public static void letLateAnswersArrive() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            waitFor(() -> true);
        }
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A view of the current screen, or null. */
    public static View view(MainActivity activity, int id) {
        Fragment screen = screen(activity);
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    public static boolean shown(MainActivity activity, int id) {
        View view = view(activity, id);
        return view != null && view.isShown();
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void tap(MainActivity activity, int id) throws InterruptedException {
        view(activity, id).performClick();
        waitFor(() -> true);
    }

    /** Taps the row of a list or grid that shows the text, and waits for the screen it opens to settle. */
    public static void tapRow(MainActivity activity, AbsListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                waitFor(() -> screen(activity) == null || screen(activity).isResumed());
                return;
            }
        }
        throw new AssertionError(text + " not shown in " + texts(list));
    }

    /** The texts of a list's rows, once it has laid them out. */
    public static List<String> rows(AbsListView list) throws InterruptedException {
        waitFor(() -> list.getChildCount() == Math.min(list.getCount(), list.getLastVisiblePosition() + 1 - list.getFirstVisiblePosition()));
        return texts(list);
    }

    /** Taps a drawer item. */
    public static void tapDrawer(MainActivity activity, NavigationDrawerItem item) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int position = item.ordinal();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        waitFor(() -> screen(activity) == null || screen(activity).isResumed());
    }

    /** From Home, a macro category, then one of its categories: its offers. */
    public static void openOffers(MainActivity activity, String macro, String category) throws InterruptedException {
        for (String title : new String[] { macro, category }) {
            waitFor(() -> shown(activity, R.id.grid_view) && ((ViewGroup) view(activity, R.id.grid_view)).getChildCount() > 0);
            tapRow(activity, (AbsListView) view(activity, R.id.grid_view), title);
        }
        waitFor(() -> shown(activity, R.id.results_header_container));
    }

    /** Closes the drawer as the user would, drawing the screen to drive its slide. */
    public static void closeDrawer(Activity activity) throws InterruptedException {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        drawer.closeDrawers();
        waitFor(() -> {
            decor.draw(new Canvas(bitmap));
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
    }

    /** The texts shown on the screen, in view order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), result);
            }
        }
    }
}
