/*
 * Checks small rules directly, without navigating screens. Util's number, network and field checks
 * are called on plain values and freshly built EditTexts, and the drawer's string and icon arrays
 * are compared with NavigationDrawerItem. A SearchFilter is written to a Parcel and read back, and
 * Question's equality and ordering are tried on pairs. Two helpers build the inputs: field wraps a
 * text in an EditText on the application context, and question makes a Question from only an id
 * and a last-answer date.
 */
package it.norvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.norvevia.android.adapters.QuestionListAdapter;
import it.norvevia.android.handlers.Question;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the screens rest on: Util's checks, the drawer's positions, SearchFilter, Question.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application context from Robolectric. It is enough to build views and to read resources
     * and the error messages the checks set.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private EditText field(String text) {
        EditText field = new EditText(context);
        field.setText(text);
        return field;
    }

    private static Question question(String id, String lastAnswerDate) {
        Question q = new Question();
        q.setQuestionID(id);
        q.setLastAnswerDate(lastAnswerDate);
        return q;
    }

    @Test
    public void numbersAreDecimalsWithAnOptionalSignAndFraction() {
        // Accepted forms include a comma as the decimal separator and surrounding spaces. Rejected
        // ones show that a leading point, an exponent and two separators are not numbers. Null and
        // empty text give false rather than an exception.
        for (String number : new String[] { "5", "-12", "3,5", " 149.90 " }) {
            assertTrue(number, Util.isNumeric(number));
        }
        for (String word : new String[] { null, "", "Gratuita", ".5", "1e3", "1.2.3" }) {
            assertFalse(word, Util.isNumeric(word));
        }
    }

    @Test
    public void theNetworkIsConnectedWifiOrAvailableMobileData() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three cases in turn: connected Wi-Fi with no mobile info, disconnected Wi-Fi with mobile
        // data that is available but still connecting, and both down. The last two arguments of
        // newInstance are the available and connected flags.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(Util.isNetworkAvailable(context));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        assertTrue("mobile data counts when available", Util.isNetworkAvailable(context));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, false));
        assertFalse(Util.isNetworkAvailable(context));
        // A null context gives false rather than an exception.
        assertFalse(Util.isNetworkAvailable(null));
    }

    @Test
    public void fieldChecksSetTheirErrors() {
        // The two failures carry different messages. An address with no dot after the at sign gets
        // the format error. The 51-character address gets the 2 to 50 length error, so the length
        // rule applies to e-mail as well.
        EditText malformed = field("anna@example");
        assertFalse(Util.checkEmail(context, malformed));
        assertEquals("Indirizzo e-mail non valido", malformed.getError().toString());
        EditText tooLong = field("a234567890123456789012345678901234567890@example.it");
        assertFalse(Util.checkEmail(context, tooLong));
        assertEquals("Inserisci da 2 a 50 caratteri", tooLong.getError().toString());
        EditText good = field("anna.rossi@example.it");
        assertTrue(Util.checkEmail(context, good));
        // A passing check leaves no error on the field.
        assertNull(good.getError());

        // The bounds are inclusive.
        assertTrue(Util.checkLengthBetween(context, field("ab"), 2, 50));
        assertFalse(Util.checkLengthBetween(context, field("a"), 2, 50));
        // Builds 51 copies of "x", one past the upper bound. Together with "ab" and "a", this pins
        // both ends of the range.
        assertFalse(Util.checkLengthBetween(context, field(new String(new char[51]).replace('\0', 'x')), 2, 50));
        // A single space counts as not empty.
        assertTrue(Util.checkNotEmpty(context, field(" ")));
        assertFalse(Util.checkNotEmpty(context, field("")));
    }

    @Test
    public void drawerRowsFollowTheNavigationItems() {
        // Drawer rows are indexed by the enum's ordinal, so the titles, the icons and the enum
        // constants must agree in count and order. Adding an item means updating all three.
        String[] titles = context.getResources().getStringArray(R.array.drawer_items);
        assertEquals(NavigationDrawerItem.values().length, titles.length);
        assertEquals(titles.length, context.getResources().obtainTypedArray(R.array.drawer_icons).length());
        assertEquals("Home", titles[NavigationDrawerItem.HOME.ordinal()]);
        assertEquals("Cronologia", titles[NavigationDrawerItem.HISTORY.ordinal()]);
        assertEquals("Le mie domande", titles[NavigationDrawerItem.USER_QUESTION_LIST.ordinal()]);
        assertEquals("Vai al sito", titles[NavigationDrawerItem.GO_TO_WEBSITE.ordinal()]);
        assertEquals("Informativa privacy", titles[NavigationDrawerItem.INFO_PRIVACY.ordinal()]);
    }

    @Test
    public void searchFilterKeepsItsPriceBoundsAndCrossesAParcel() {
        // The setters throw IllegalArgumentException for a maximum below the minimum and for a
        // negative price. A maximum of zero is accepted even though the minimum is 100.
        SearchFilter filter = new SearchFilter();
        filter.setPrezzoMin(100);
        try {
            filter.setPrezzoMax(50);
            fail("a maximum under the minimum");
        } catch (IllegalArgumentException expected) {
        }
        try {
            filter.setPrezzoMin(-1);
            fail("a negative price");
        } catch (IllegalArgumentException expected) {
        }
        filter.setPrezzoMax(0);
        filter.setPrezzoMax(500);
        filter.setQuery("16 GB");
        filter.setSort(INorveviaClient.SORT_DESC);
        filter.addMarca("Lenovo");
        filter.addMarca("HP");

        // After writing, the Parcel's position sits at the end of the data. It must be rewound to
        // 0 before CREATOR reads, or the read starts past the data.
        Parcel parcel = Parcel.obtain();
        filter.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SearchFilter copy = SearchFilter.CREATOR.createFromParcel(parcel);
        assertEquals("16 GB", copy.getQuery());
        assertEquals(100, copy.getPrezzoMin());
        assertEquals(500, copy.getPrezzoMax());
        assertEquals(1, copy.getSort());
        assertEquals(Arrays.asList("Lenovo", "HP"), copy.getListaMarche());
    }

    @Test
    public void questionsAreEqualByIdAndOrderedByLastActivity() {
        // Equality looks only at the id: the same id with different dates is equal, and different
        // ids with no dates are not.
        assertEquals(question("7", "01/01/2026 10:00:00"), question("7", "02/02/2026 10:00:00"));
        assertNotEquals(question("7", null), question("8", null));

        // The date decides before the id: the earlier date sorts lower even though its id, 9, is
        // larger than 1.
        assertTrue(question("9", "01/03/2026 10:00:00").compareTo(question("1", "02/03/2026 09:00:00")) < 0);
        // Dates that don't parse fall back to the numeric id, then to equal.
        assertTrue(question("12", "ieri").compareTo(question("7", "oggi")) > 0);
        assertEquals(0, question("a", "ieri").compareTo(question("b", "oggi")));
        // A question with no answer yet has no date: the id decides.
        assertTrue(question("12", null).compareTo(question("7", "01/01/2026 10:00:00")) > 0);
    }

    @Test
    public void theQuestionListAddsOnlyTheMissingQuestions() {
        // The adapter starts with question 1. Of the three questions offered, question 1 is
        // already present, so the count grows from 1 to 3, with 2 and 3 following it.
        List<Question> shown = new ArrayList<Question>(Arrays.asList(question("1", "01/01/2026 10:00:00")));
        QuestionListAdapter adapter = new QuestionListAdapter(context, shown);
        adapter.addMissing(new ArrayList<Question>(Arrays.asList(question("2", "03/01/2026 10:00:00"), question("1", "01/01/2026 10:00:00"),
                question("3", "02/01/2026 10:00:00"))));
        assertEquals(3, adapter.getCount());
        assertEquals("2", adapter.getItem(1).getQuestionID());
        assertEquals("3", adapter.getItem(2).getQuestionID());
    }
}
