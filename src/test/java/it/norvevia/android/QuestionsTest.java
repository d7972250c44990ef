/*
 * Drives the question-and-answer screens end to end under Robolectric. Each test starts from the
 * home screen that App.home returns, reaches a category's question list through its offers, and
 * then checks the list, one question's detail, or the insert form. The helpers build on each
 * other: openQuestions waits until the list has loaded or another screen has replaced it,
 * openAnswerForm goes one level deeper to a question's detail and its answer button, and fill
 * followed by send submits the form. The assertions read the fixed texts and rows the service
 * returns for these categories.
 */
package it.norvevia.android;

import static it.norvevia.android.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.norvevia.android.fragments.OffersFragment;
import it.norvevia.android.fragments.QuestionCompleteFragment;
import it.norvevia.android.fragments.QuestionInsertFragment;
import it.norvevia.android.fragments.QuestionListFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Questions and answers, from the offers' Q&A button and the drawer. The service
 * keeps what the tests store, so each test writes where no other test counts.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * Reassigned before every test, so no screen state carries over from one test to the next.
     */
    private MainActivity activity;

    @Before
    public void home() throws Exception {
        activity = App.home();
    }

    /**
     * Looked up again on each call, because the visible fragment, and with it the ListView under
     * Android's standard list id, changes as a test navigates.
     */
    private ListView list() {
        return (ListView) view(activity, android.R.id.list);
    }

    private void openQuestions(String macro, String category) throws Exception {
        openOffers(activity, macro, category);
        tap(activity, R.id.questions_answers);
        // The wait ends in one of two ways: the list container is shown, or the screen is no
        // longer a QuestionListFragment. The second case covers a category with no questions,
        // where the form takes the list's place. Waiting only for the container would never be
        // satisfied there.
        waitFor(() -> !(screen(activity) instanceof QuestionListFragment) || shown(activity, R.id.question_list_main_container));
    }

    /** From a Lavatrici question's detail, its answer form. */
    private void openAnswerForm() throws Exception {
        openQuestions("Elettrodomestici", "Lavatrici");
        tapRow(activity, list(), "Lavatrice silenziosa");
        // The detail container is waited for before the tap, since the answer button belongs to
        // the detail screen.
        waitFor(() -> shown(activity, R.id.question_complete_main_container));
        tap(activity, R.id.create_content);
    }

    private EditText field(int id) {
        return (EditText) view(activity, id);
    }

    /**
     * Sets all four form fields at once. Answer tests pass an empty title because the title field
     * is hidden on an answer form.
     */
    private void fill(String username, String email, String title, String description) {
        field(R.id.question_insert_username).setText(username);
        field(R.id.question_insert_email).setText(email);
        field(R.id.question_insert_title).setText(title);
        field(R.id.question_insert_description).setText(description);
    }

    private void send() throws Exception {
        // The toast record is reset before each send, so the toast checked afterwards was produced
        // by this send and not by an earlier one.
        ShadowToast.reset();
        tap(activity, R.id.send_content);
    }

    private void waitForToast() throws Exception {
        // The result of a send arrives later from the service, so tests wait until any toast
        // exists before reading its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void listsTheQuestionsOfACategory() throws Exception {
        openQuestions("Informatica", "Notebook");
        assertEquals("Notebook", activity.getSupportActionBar().getTitle());
        assertEquals("Domande e risposte", text(activity, R.id.question_header_title));
        // Each question row reads as three texts: the answer count, the title, and a line naming
        // the last answerer. When the count is 0, that line names the asker instead, as in the
        // third row.
        assertEquals(Arrays.asList("2", "Notebook per programmare?", "Ultima risposta di Luca il 03/03/2026 09:05:00",
                "1", "SSD o HDD?", "Ultima risposta di Paolo il 11/04/2026 08:00:00",
                "0", "Autonomia della batteria", "Domanda di Sara il 20/05/2026 21:10:00"), rows(list()));
    }

    @Test
    public void loadsTheQuestionsPageByPage() throws Exception {
        openQuestions("Telefonia", "Smartphone");
        // The first page holds 20 questions. Selecting row 19, the last one, loads the next page,
        // which brings this category to 20 + 2 = 22.
        assertEquals(20, list().getCount());
        list().setSelection(19);
        waitFor(() -> list().getCount() == 22);
        // Reads the adapter item itself rather than its row view, so the check does not depend on
        // the row having been laid out.
        assertEquals("Com'è la luminosità?", ((it.norvevia.android.handlers.Question) list().getItemAtPosition(21)).getTitle());
        // All shown: the end of the list asks for nothing more.
        list().setSelection(21);
        // The condition is true at once. The count is read only after this wait, and it must still
        // be 22 once the end of the list has been selected.
        waitFor(() -> true);
        assertEquals(22, list().getCount());
    }

    @Test
    public void aCategoryWithoutQuestionsOpensTheForm() throws Exception {
        openQuestions("Informatica", "Monitor");
        // With no questions, the form replaces the list right away, titled as a new question.
        assertTrue(screen(activity) instanceof QuestionInsertFragment);
        assertEquals("Nuova domanda", activity.getSupportActionBar().getTitle());
        // Back skips the empty list.
        tap(activity, R.id.btn_back);
        assertTrue(screen(activity) instanceof OffersFragment);

        // Left before the service answers, the list opens no form over the offers.
        view(activity, R.id.questions_answers).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        letLateAnswersArrive();
        assertTrue(screen(activity) instanceof OffersFragment);
    }

    @Test
    public void showsAQuestionWithItsAnswers() throws Exception {
        openQuestions("Informatica", "Notebook");
        tapRow(activity, list(), "Notebook per programmare?");
        assertTrue(screen(activity) instanceof QuestionCompleteFragment);
        waitFor(() -> shown(activity, R.id.question_complete_main_container));
        assertEquals(Arrays.asList("2", "Notebook per programmare?", "Domanda di Marco il 02/03/2026 10:15:00",
                "Cerco un notebook leggero sotto i 900 euro per sviluppo software: meglio 16 GB di RAM?"),
                texts(view(activity, R.id.question_complete_question_container)));
        assertEquals(Arrays.asList("Giulia", "02/03/2026 12:40:00", "Sì, con 16 GB lavori tranquillo anche con più macchine virtuali.",
                "Luca", "03/03/2026 09:05:00", "Guarda lo ThinkPad E14, tastiera ottima."), rows(list()));
    }

    @Test
    public void asksAQuestion() throws Exception {
        // The save-name-and-e-mail preference is switched on first, so this same test can check
        // the prefilled fields later on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Util.PREF_SHOULD_SAVE_USERNAME_EMAIL, true).commit();
        openQuestions("Elettrodomestici", "Lavatrici");
        tap(activity, R.id.create_content);
        assertTrue(screen(activity) instanceof QuestionInsertFragment);

        // Wrong fields get their errors and nothing is sent.
        fill("A", "anna@", "", "");
        send();
        assertEquals("Correggi i campi segnalati", ShadowToast.getTextOfLatestToast());
        assertEquals("Inserisci da 2 a 50 caratteri", field(R.id.question_insert_username).getError().toString());
        assertEquals("Indirizzo e-mail non valido", field(R.id.question_insert_email).getError().toString());
        assertEquals("Inserisci da 2 a 50 caratteri", field(R.id.question_insert_title).getError().toString());
        assertEquals("Il campo non può essere vuoto", field(R.id.question_insert_description).getError().toString());
        assertTrue(screen(activity) instanceof QuestionInsertFragment);

        // Fields stop at 50 characters.
        field(R.id.question_insert_title).setText("Quanto consuma una lavatrice di classe A ogni anno, in media?");
        assertEquals(50, field(R.id.question_insert_title).length());

        // The service refuses a blank description with its own message.
        fill("Anna", "anna@example.it", "Quanto consuma in un anno?", " ");
        send();
        waitForToast();
        assertEquals("Compila tutti i campi", ShadowToast.getTextOfLatestToast());

        // On success the app returns to the question list, where the new title appears. The title
        // is unique to this test, keeping with the class rule about writes.
        fill("Anna", "anna@example.it", "Quanto consuma in un anno?", "Mi interessa il consumo di acqua e di energia.");
        send();
        waitForToast();
        assertEquals("Operazione completata", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof QuestionListFragment);
        waitFor(() -> shown(activity, R.id.question_list_main_container));
        assertTrue(rows(list()).contains("Quanto consuma in un anno?"));

        // Name and e-mail are filled in next time.
        tap(activity, R.id.create_content);
        assertEquals("Anna", field(R.id.question_insert_username).getText().toString());
        assertEquals("anna@example.it", field(R.id.question_insert_email).getText().toString());

        // My questions: the ones asked from this device.
        tapDrawer(activity, NavigationDrawerItem.USER_QUESTION_LIST);
        assertTrue(screen(activity) instanceof QuestionListFragment);
        waitFor(() -> shown(activity, R.id.question_list_main_container));
        assertEquals("Le mie domande", activity.getSupportActionBar().getTitle());
        List<String> mine = rows(list());
        assertTrue(mine.contains("Quanto consuma in un anno?"));
        assertFalse(mine.contains("Lavatrice silenziosa"));
        assertEquals(android.view.View.GONE, view(activity, R.id.create_content).getVisibility());
    }

    @Test
    public void answersAQuestion() throws Exception {
        openAnswerForm();
        assertTrue(screen(activity) instanceof QuestionInsertFragment);
        assertEquals("Nuova risposta", activity.getSupportActionBar().getTitle());
        // An answer form hides the title field and reuses the description field for the answer,
        // with a hint of its own.
        assertFalse(shown(activity, R.id.question_insert_title));
        assertEquals("La tua risposta", field(R.id.question_insert_description).getHint().toString());

        // The empty title passes here because the title field is hidden for answers.
        fill("Paolo", "paolo@example.it", "", "La Bosch in centrifuga si sente appena.");
        send();
        waitForToast();
        assertEquals("Operazione completata", ShadowToast.getTextOfLatestToast());
        // Success returns to the question's detail. The wait covers both the container being shown
        // and the new text appearing among the answers.
        assertTrue(screen(activity) instanceof QuestionCompleteFragment);
        waitFor(() -> shown(activity, R.id.question_complete_main_container)
                && texts(list()).contains("La Bosch in centrifuga si sente appena."));
        // The form's fields are gone: the lookup finds no view once the detail has replaced the
        // form.
        assertNull(field(R.id.question_insert_username));
    }

    @Test
    public void fillsTheFormWithTheSavedNameAndEmail() throws Exception {
        // A fresh install: the setting was never touched, and the settings screen shows it on.
        openAnswerForm();
        fill("Bea", "bea@example.it", "", "Anche la Candy in centrifuga è silenziosa.");
        send();
        waitForToast();
        // Back from the detail leads to the question list, whose create button opens a new form.
        tap(activity, R.id.btn_back);
        waitFor(() -> shown(activity, R.id.question_list_main_container));
        tap(activity, R.id.create_content);
        assertEquals("Bea", field(R.id.question_insert_username).getText().toString());
        assertEquals("bea@example.it", field(R.id.question_insert_email).getText().toString());
    }
}
