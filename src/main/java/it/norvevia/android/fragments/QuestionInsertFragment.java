/*
 * Provides a form for posting either a new question in a category or an answer to a question,
 * chosen by the mode argument. onCreate decodes the mode and its id and builds one focus listener
 * that validates a field and hides the keyboard when that field loses focus. onCreateView wires
 * the fields and hides the title in answer mode. onResume sets the action bar title and prefills
 * the username and email from preferences. Send runs checkAllFields, then posts through the client
 * with a QuestionInsertHandler, stores the username and email, and shows a non-cancelable progress
 * dialog. onQuestionInsertCompleted dismisses that dialog and then either pops back or shows the
 * server's message.
 */
package it.norvevia.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.Util;
import it.norvevia.android.handlers.QuestionInsert;
import it.norvevia.android.handlers.QuestionInsertHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.NorveviaClient;
import it.norvevia.android.listeners.TextWatcherLength;

/**
 * Used to manage insertion of a new Question or new Answer. Based on the {@link QuestionInsertFragment#EXTRA_MODE} argument,
 * the fragment will look for the category id (if MODE_QUESTION) or the question id (if MODE_ANSWER).
 */
public class QuestionInsertFragment extends Fragment implements View.OnClickListener, QuestionInsertHandler.OnQuestionInsertCompletedListener {

    /**
     * Form fields, looked up in onCreateView. The title field is hidden, but still present, in
     * answer mode.
     */
    private EditText username;
    private EditText email;
    private EditText title;
    private EditText description;
    /**
     * One listener shared by all four fields; it switches on the view id to pick the check for
     * each field.
     */
    private View.OnFocusChangeListener focusListener;
    private ImageButton back;
    private ImageButton send;

    /**
     * Non-cancelable, so it blocks the form from send until onQuestionInsertCompleted dismisses
     * it.
     */
    private ProgressDialog progressBar;

    /**
     * EXTRA_MODE holds a Mode ordinal. Only one of the two id keys is expected, depending on the
     * mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_CATEGORY_ID = "categoryID";
    public static final String EXTRA_QUESTION_ID = "questionID";

    /**
     * The mode decides which id is filled in; the other id stays null.
     */
    private Mode mode;
    private String categoryID;
    private String questionID;

    /**
     * One TextWatcherLength instance shared by username, email and title; the description field
     * gets none.
     */
    private TextWatcher textWatcher;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle args = getArguments();
        // Exactly two entries, the mode plus one id, are required. Otherwise mode, both ids,
        // focusListener and textWatcher are left null.
        if ( args != null && args.size() == 2 ) {
            // Decodes the ordinal through enum order. For example, 0 gives MODE_QUESTION and 1
            // gives MODE_ANSWER. A missing key reads as 0, and an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            mode = Mode.values()[args.getInt( EXTRA_MODE )];
            switch ( mode ) {
                case MODE_QUESTION:
                    categoryID = args.getString( EXTRA_CATEGORY_ID );
                    break;
                case MODE_ANSWER:
                    questionID = args.getString( EXTRA_QUESTION_ID );
                    break;
            }
            focusListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange( View v, boolean hasFocus ) {
                    // Checks run only when focus leaves a field, not while the user types.
                    if ( !hasFocus ) {
                        EditText et = ( (EditText) v );
                        switch ( v.getId() ) {
                            case R.id.question_insert_username:
                                Util.checkLengthBetween( getActivity(), et, Util.LENGTH_MIN, Util.LENGTH_MAX );
                                break;
                            case R.id.question_insert_email:
                                Util.checkEmail( getActivity(), et );
                                break;
                            case R.id.question_insert_title:
                                // The title is hidden in answer mode, so it is skipped there,
                                // matching checkAllFields.
                                if ( mode != Mode.MODE_ANSWER )
                                    Util.checkLengthBetween( getActivity(), et, Util.LENGTH_MIN, Util.LENGTH_MAX );
                                break;
                            case R.id.question_insert_description:
                                Util.checkNotEmpty( getActivity(), et );
                                break;
                        }
                        // After the check, the keyboard is hidden whenever any of the four fields
                        // loses focus.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE );
                        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                    }
                }
            };
            textWatcher = new TextWatcherLength();
        } else
            Log.e( "Norvevia", "You must provide EXTRA_MODE and (one between EXTRA_CATEGORY_ID and EXTRA_QUESTION_ID)"
                            + " arguments to this fragment" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.question_insert, container, false );
        send = (ImageButton) v.findViewById( R.id.send_content );
        back = (ImageButton) v.findViewById( R.id.btn_back );
        send.setOnClickListener( this );
        back.setOnClickListener( this );
        username = (EditText) v.findViewById( R.id.question_insert_username );
        email = (EditText) v.findViewById( R.id.question_insert_email );
        title = (EditText) v.findViewById( R.id.question_insert_title );
        description = (EditText) v.findViewById( R.id.question_insert_description );
        // Answer mode hides the whole title container and swaps the description hint so it reads
        // as an answer.
        if ( mode == Mode.MODE_ANSWER ) {
            v.findViewById( R.id.question_insert_title_container ).setVisibility( View.GONE );
            description.setHint( R.string.hint_answer_description );
        }
        // Listeners are attached after the mode-specific view changes; the description field gets
        // only the focus listener.
        username.addTextChangedListener( textWatcher );
        email.addTextChangedListener( textWatcher );
        title.addTextChangedListener( textWatcher );
        username.setOnFocusChangeListener( focusListener );
        email.setOnFocusChangeListener( focusListener );
        title.setOnFocusChangeListener( focusListener );
        description.setOnFocusChangeListener( focusListener );
        // The dialog is rebuilt with each view creation, tied to the current activity.
        progressBar = new ProgressDialog( getActivity() );
        progressBar.setIndeterminate( true );
        progressBar.setCancelable( false );
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ( (MainActivity) getActivity() ).highlightItem( NavigationDrawerItem.HOME );
        // Any mode other than MODE_QUESTION, including a null mode, gets the answer title.
        int titleRes;
        if ( mode == Mode.MODE_QUESTION )
            titleRes = R.string.txt_insert_question;
        else
            titleRes = R.string.txt_insert_answer;
        ( (ActionBarActivity) getActivity() ).getSupportActionBar().setTitle( titleRes );
        // Runs on every resume and overwrites whatever is in the username and email fields with
        // the saved values.
        loadUsernameEmail();
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.btn_back:
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.send_content:
                // Nothing is sent unless every check passes; otherwise only a short toast is
                // shown.
                if ( checkAllFields() ) {
                    INorveviaClient client = NorveviaClient.getInstance();
                    QuestionInsertHandler handler = new QuestionInsertHandler( getActivity().getApplicationContext(), getFragmentManager() );
                    handler.setOnQuestionInsertCompletedListener( this );
                    // Question mode sends the category id and title; answer mode sends the
                    // question id and no title.
                    if ( mode == Mode.MODE_QUESTION )
                        client.insertQuestion( getActivity(), categoryID, description.getText().toString(), title.getText().toString(),
                                        username.getText().toString(), email.getText().toString(), handler );
                    else
                        client.insertAnswer( getActivity(), questionID, description.getText().toString(), username.getText().toString(), email
                                        .getText().toString(), handler );

                    // The username and email are saved as soon as the request is issued, whatever
                    // the server later answers.
                    saveUsernameEmail( username.getText().toString(), email.getText().toString() );
                    progressBar.show();
                } else
                    Toast.makeText( getActivity(), R.string.txt_correct_errors, Toast.LENGTH_SHORT ).show();
                break;
            default:
                Log.e( "Norvevia", "OnClick not implemented for view " + v );
        }
    }

    /**
     * Uses &= rather than &&, so every field is checked in one pass instead of stopping at the
     * first failure. The title is checked only in question mode.
     */
    private boolean checkAllFields() {
        boolean result = Util.checkLengthBetween( getActivity(), username, Util.LENGTH_MIN, Util.LENGTH_MAX );
        result &= Util.checkEmail( getActivity(), email );
        if ( mode == Mode.MODE_QUESTION ) {
            result &= Util.checkLengthBetween( getActivity(), title, Util.LENGTH_MIN, Util.LENGTH_MAX );
        }
        result &= Util.checkNotEmpty( getActivity(), description );
        return result;
    }

    @Override
    public void onQuestionInsertCompleted( QuestionInsert response ) {
        // The dialog is dismissed first, so the form is usable again in both outcomes.
        progressBar.dismiss();
        // Status 0 counts as success, which shows a toast and pops back to the previous screen.
        // Any other status leaves the form in place and shows the response description as a long
        // toast.
        if ( response.getStatus() == 0 ) {
            Toast.makeText( getActivity(), R.string.txt_operation_completed, Toast.LENGTH_SHORT ).show();
            getFragmentManager().popBackStackImmediate();
        } else
            Toast.makeText( getActivity(), response.getDescription(), Toast.LENGTH_LONG ).show();
    }

    /**
     * The preference defaults to true, so the fields are prefilled unless it was explicitly set to
     * false. Missing values come back as empty strings.
     */
    private void loadUsernameEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        if ( prefs.getBoolean( Util.PREF_SHOULD_SAVE_USERNAME_EMAIL, true ) ) {
            String username = prefs.getString( Util.PREF_USERNAME, "" );
            String email = prefs.getString( Util.PREF_EMAIL, "" );
            this.email.setText( email );
            this.username.setText( username );
        }
    }

    /**
     * Uses the same preference gate as loadUsernameEmail. commit writes both keys together and
     * synchronously.
     */
    private void saveUsernameEmail( String username, String email ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        if ( prefs.getBoolean( Util.PREF_SHOULD_SAVE_USERNAME_EMAIL, true ) ) {
            prefs.edit().putString( Util.PREF_USERNAME, username ).putString( Util.PREF_EMAIL, email ).commit();
        }
    }

    /**
     * Passed between fragments by ordinal, so the declaration order is significant: MODE_QUESTION
     * is 0 and MODE_ANSWER is 1.
     */
    public enum Mode {
        MODE_QUESTION, MODE_ANSWER;
    }
}
