/*
 * Drives the app under Robolectric from its home grid of macro categories, which the @Before step
 * waits for, checking what each screen shows. The tests go down through categories, offer lists,
 * the filter dialog, the buying guide and the payment details. Each test taps views and then polls
 * with waitFor, because screens change only after the main looper runs and the service has
 * answered. The expected texts and counts are those served by the CatalogueService that App starts
 * for these categories.
 */
package it.norvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static it.norvevia.android.App.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import it.norvevia.android.fragments.CategoryFragment;
import it.norvevia.android.fragments.GuideFragment;
import it.norvevia.android.fragments.OffersFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browsing the catalogue down to the offers, refining them and reading the guide,
 * tapped as a user would from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

    private MainActivity activity;

    @Before
    public void home() throws Exception {
        activity = App.home();
    }

    private GridView grid() {
        return (GridView) view(activity, R.id.grid_view);
    }

    private ExpandableListView offers() {
        return (ExpandableListView) view(activity, R.id.offers_grid);
    }

    /**
     * This is the latest dialog shown by anything, so once the brand list opens over the filter it
     * returns the brand list, not the filter.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks an AlertDialog button by its BUTTON_ constant, then idles the looper once so the
     * click's effects are in place before the next check.
     */
    private static void press(Dialog dialog, int button) throws Exception {
        ((AlertDialog) dialog).getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Reads every adapter item, including rows not laid out, through each item's toString, for
     * example "Lenovo (5)" in the brand list.
     */
    private static List<String> items(ListView list) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            result.add(list.getItemAtPosition(i).toString());
        }
        return result;
    }

    /**
     * Waits until the results header is shown and its count line equals the given text exactly,
     * for example "20 di 25 risultati".
     */
    private void waitForResults(String line) throws Exception {
        waitFor(() -> shown(activity, R.id.results_header_container) && text(activity, R.id.results_count).equals(line));
    }

    @Test
    public void browsesDownToOffersWithTheirImages() throws Exception {
        // Tapping a macro category opens a CategoryFragment titled with it, listing that macro's
        // categories in the service's order.
        tapRow(activity, grid(), "Informatica");
        assertTrue(screen(activity) instanceof CategoryFragment);
        assertEquals("Informatica", activity.getSupportActionBar().getTitle());
        waitFor(() -> shown(activity, R.id.grid_view));
        assertEquals(Arrays.asList("Notebook", "Monitor", "Tablet"), rows(grid()));

        // ImageLoader replaces the grey loading image with the one the service serves.
        ImageView image = (ImageView) grid().getChildAt(0).findViewById(R.id.grid_row_image);
        // Pixel (1, 1) of the stub drawable identifies the placeholder; the wait ends once the
        // first row's image is a bitmap whose pixel there differs.
        int stub = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_stub)).getBitmap().getPixel(1, 1);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) != stub);

        // Tapping a category opens its OffersFragment, titled with the category, and the wait ends
        // at the first offer row.
        tapRow(activity, grid(), "Notebook");
        assertTrue(screen(activity) instanceof OffersFragment);
        assertEquals("Notebook", activity.getSupportActionBar().getTitle());
        waitFor(() -> offers().getChildCount() > 0);
    }

    @Test
    public void listsOffersWithDetailsAndLoadsThemPageByPage() throws Exception {
        openOffers(activity, "Informatica", "Notebook");
        // The first page holds 20 of the category's 25 offers.
        waitForResults("20 di 25 risultati");
        // Row 0's first four texts are the title, seller, price and shipping, in view order.
        assertEquals(Arrays.asList("Notebook Acer Chromebook 314", "Venditore: Bianchi Shop", "248.90 €", "Spedizione: 4.99 €"),
                texts(offers().getChildAt(0)).subList(0, 4));
        assertEquals(View.VISIBLE, view(activity, R.id.guide_btn).getVisibility());
        // The questions button's badge count sits in BadgeTextViewDrawable's private mCounter,
        // read by reflection and expected to be 3.
        Field counter = BadgeTextViewDrawable.class.getDeclaredField("mCounter");
        counter.setAccessible(true);
        assertEquals(3, counter.get(((android.widget.ImageButton) view(activity, R.id.questions_answers)).getDrawable()));

        // Expanding group 0 puts its detail row at list child 1, showing the summary, the shipping
        // time and the payment names.
        offers().getChildAt(0).findViewById(R.id.offer_row_details).performClick();
        waitFor(() -> offers().isGroupExpanded(0) && offers().getChildCount() > 1);
        assertEquals(Arrays.asList("Intel Celeron, 4 GB RAM, eMMC 64 GB", "2-3 giorni", "Carta di credito, PayPal, Postepay"),
                texts(offers().getChildAt(1)));

        // Scrolling to the end asks for the offers after those shown (the expanded details aside).
        offers().setSelection(offers().getCount() - 1);
        // The second load brings the remaining 5, giving 25 groups in all.
        waitForResults("25 di 25 risultati");
        assertEquals(25, offers().getExpandableListAdapter().getGroupCount());
        // The title is pulled out of group 24's toString with a regex that keeps the text after
        // Title= up to the next comma or brace.
        assertEquals("Notebook Asus ROG Strix G16",
                offers().getExpandableListAdapter().getGroup(24).toString().replaceAll(".*Title=([^,}]*).*", "$1"));

        // All shown: the end of the list loads nothing more.
        offers().setSelection(offers().getCount() - 1);
        // One idle pass lets any load started by this second scroll run before the group count is
        // checked.
        waitFor(() -> true);
        assertEquals(View.GONE, view(activity, R.id.load_more).getVisibility());
        assertEquals(25, offers().getExpandableListAdapter().getGroupCount());

        // The brands come from the first answer only, once each.
        tap(activity, R.id.show_filter);
        // The brand button opens a second dialog listing each brand with its offer count.
        dialog().findViewById(R.id.btn_filter_brands).performClick();
        waitFor(() -> true);
        // The counts add up to 25 (4+2+4+4+5+5+1), the category's full total, although the first
        // answer had filled only 20 rows.
        assertEquals(Arrays.asList("Acer (4)", "Apple (2)", "Asus (4)", "Dell (4)", "HP (5)", "Lenovo (5)", "Microsoft (1)"),
                items(dialog().getListView()));
    }

    @Test
    public void theLoadingFooterCountsNoMoreOffersThanThereAre() throws Exception {
        // A page size of 10, set before opening, makes three loads: 10, then 20, then 25.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(Util.PREF_ITEMS_TO_LOAD, 10).commit();
        openOffers(activity, "Informatica", "Notebook");
        waitForResults("10 di 25 risultati");
        offers().setSelection(offers().getCount() - 1);
        waitForResults("20 di 25 risultati");
        // After the second load the footer names 20 of 25.
        assertEquals("Caricamento di 20 offerte su 25…", text(activity, R.id.footer_text));
        offers().setSelection(offers().getCount() - 1);
        waitForResults("25 di 25 risultati");
        // After the third load the footer names 25, not 20 + 10 = 30: the count it shows stops at
        // the total.
        assertEquals("Caricamento di 25 offerte su 25…", text(activity, R.id.footer_text));
    }

    @Test
    public void showsAnOfferInTheBrowser() throws Exception {
        openOffers(activity, "Informatica", "Notebook");
        waitFor(() -> offers().getChildCount() > 0);
        // Show offer starts an ACTION_VIEW intent whose data is the redirect URL for offer 1018,
        // the first row here.
        offers().getChildAt(0).findViewById(R.id.offer_row_show_offer).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Util.getRedirectUrl("1018"), intent.getData());
    }

    @Test
    public void refinesTheOffersWithTheFilterDialog() throws Exception {
        openOffers(activity, "Informatica", "Notebook");
        waitForResults("20 di 25 risultati");

        tap(activity, R.id.show_filter);
        AlertDialog filter = dialog();
        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_dialog_query_container).getVisibility());
        filter.findViewById(R.id.btn_filter_brands).performClick();
        // The brand list opens as a new dialog; waiting until the latest dialog differs from the
        // filter avoids reading the filter itself.
        waitFor(() -> dialog() != filter);
        ListView brands = dialog().getListView();
        // Lenovo is found by its item text and clicked by position to mark it; OK then returns to
        // the filter.
        int lenovo = items(brands).indexOf("Lenovo (5)");
        brands.performItemClick(brands.getChildAt(lenovo), lenovo, lenovo);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A minimum above the maximum is swapped.
        ((EditText) filter.findViewById(R.id.prezzo_min)).setText("1000");
        ((EditText) filter.findViewById(R.id.prezzo_max)).setText("500");
        ((Spinner) filter.findViewById(R.id.spinner_sort)).setSelection(1);
        // Lenovo, prices 1000 and 500, and sort option 1 leave 2 offers, with the ThinkPad E14
        // first.
        press(filter, AlertDialog.BUTTON_POSITIVE);
        waitForResults("2 di 2 risultati");
        assertEquals("Notebook Lenovo ThinkPad E14", texts(offers().getChildAt(0)).get(0));

        // Clear empties the fields and keeps the dialog; Cancel applies nothing.
        tap(activity, R.id.show_filter);
        AlertDialog again = dialog();
        // On reopening, the fields hold the swapped values from the apply: 500 as minimum and 1000
        // as maximum.
        assertEquals("500", ((EditText) again.findViewById(R.id.prezzo_min)).getText().toString());
        assertEquals("1000", ((EditText) again.findViewById(R.id.prezzo_max)).getText().toString());
        // The neutral button is Clear; the minimum becomes "0" and the sort returns to position 0,
        // as the next lines assert.
        press(again, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(again.isShowing());
        assertEquals("0", ((EditText) again.findViewById(R.id.prezzo_min)).getText().toString());
        assertEquals(0, ((Spinner) again.findViewById(R.id.spinner_sort)).getSelectedItemPosition());
        // Cancel after Clear keeps the earlier count of 2 results.
        press(again, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2 di 2 risultati", text(activity, R.id.results_count));

        // A query refines the search from the first offer.
        tap(activity, R.id.show_filter);
        AlertDialog query = dialog();
        // Clear first drops the Lenovo and price refinements, so the query "16 GB" alone leaves 13
        // offers.
        press(query, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) query.findViewById(R.id.query)).setText("16 GB");
        press(query, AlertDialog.BUTTON_POSITIVE);
        waitForResults("13 di 13 risultati");
    }

    @Test
    public void showsTheBuyingGuideAndGoesBack() throws Exception {
        openOffers(activity, "Informatica", "Notebook");
        waitForResults("20 di 25 risultati");
        // The guide button replaces the offers with a GuideFragment headed with the guide's title.
        tap(activity, R.id.guide_btn);
        assertTrue(screen(activity) instanceof GuideFragment);
        waitFor(() -> view(activity, R.id.guide_main_container).isShown());
        assertEquals("Guida all'acquisto", text(activity, R.id.header_title));
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, and its data is
        // searched for a heading and an accented phrase.
        WebView web = (WebView) view(activity, R.id.webView);
        // The page is read as HTML, not as URL-escaped text: its accented letters stay.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Come scegliere un notebook"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("la quantità di RAM"));

        // Back returns to the OffersFragment, which shows its 20 of 25 count again.
        tap(activity, R.id.btn_back);
        assertTrue(screen(activity) instanceof OffersFragment);
        waitForResults("20 di 25 risultati");
    }

    @Test
    public void hidesWhatACategoryLacks() throws Exception {
        // No guide and no brands: the guide button hides and the brand button is disabled.
        openOffers(activity, "Informatica", "Tablet");
        // Tablet has no offers, so the count reads 0 of 0 and the list's empty view is shown.
        waitForResults("0 di 0 risultati");
        assertEquals(View.GONE, view(activity, R.id.guide_btn).getVisibility());
        assertTrue(view(activity, android.R.id.empty).isShown());
        tap(activity, R.id.show_filter);
        assertFalse(dialog().findViewById(R.id.btn_filter_brands).isEnabled());
    }

    @Test
    public void namesThePaymentMethodsFromTheirCodes() throws Exception {
        openOffers(activity, "Telefonia", "Cuffie");
        waitForResults("2 di 2 risultati");
        // Groups are expanded from the last to the first, so each click hits a row that an earlier
        // expansion has not pushed down.
        for (int group = 1; group >= 0; group--) {
            offers().getChildAt(group).findViewById(R.id.offer_row_details).performClick();
        }
        // Two groups with one detail row each make four rows: offer 0, its details, offer 1, its
        // details.
        waitFor(() -> offers().getCount() == 4);
        // An empty list of codes is unspecified, an unknown code is named as such.
        assertEquals("Non specificato", texts(offers().getChildAt(1)).get(2));
        // Offer 1's details may lie below the screen, so row 3 is scrolled into view and its text
        // is read from the last laid-out child.
        offers().setSelection(3);
        waitFor(() -> offers().getLastVisiblePosition() == 3);
        assertEquals("Contrassegno, Sconosciuto", texts(offers().getChildAt(offers().getChildCount() - 1)).get(2));
    }
}
