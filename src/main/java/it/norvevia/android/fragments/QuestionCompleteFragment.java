/*
 * Shows one question with its answers as a list. onCreate reads three string arguments, and
 * onCreateView inflates the layout and wires both header buttons to onClick. Each onResume shows
 * the loading view and asks the client for the full question, passing a new
 * QuestionCompleteHandler whose listener is this fragment. When the handler calls
 * onQuestionCompleteLoaded, the question row is filled in and the answers become the list adapter.
 * The add button opens QuestionInsertFragment in answer mode for the same question id, and back
 * pops the back stack.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.adapters.QuestionCompleteAdapter;
import it.norvevia.android.handlers.QuestionComplete;
import it.norvevia.android.handlers.QuestionCompleteHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.NorveviaClient;

/**
 * Fragment to display a Question with its answers. The question id, category id and category name must be passed as arguments
 * ({@link #EXTRA_QUESTION_ID}, {@link #EXTRA_CATEGORY_ID}, {@link #EXTRA_CATEGORY_NAME}).
 */
public class QuestionCompleteFragment extends ListFragment implements QuestionCompleteHandler.QuestionCompleteLoadedListener, View.OnClickListener {

    /**
     * Argument keys. onCreate accepts the bundle only when it holds exactly these three entries.
     */
    public static final String EXTRA_QUESTION_ID = "question_id";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_CATEGORY_NAME = "category_name";

    /**
     * Copied from the arguments in onCreate; they stay null when the argument check fails.
     */
    private String questionID;
    private String categoryID;
    private String categoryName;

    /**
     * Assigned only when the arguments pass the check in onCreate; onResume calls it on every
     * resume.
     */
    private INorveviaClient mClient;
    /**
     * Looked up in onCreateView; the load callback and setupHeader work on these views.
     */
    private View headerContainer;
    private View questionContainer;
    private View mainContainer;
    private View loadingContainer;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle args = getArguments();
        // The size must be exactly 3, so a bundle with an extra key is rejected as well as one
        // with a missing key.
        if ( args != null && args.size() == 3 ) {
            questionID = args.getString( EXTRA_QUESTION_ID );
            categoryID = args.getString( EXTRA_CATEGORY_ID );
            categoryName = args.getString( EXTRA_CATEGORY_NAME );
            mClient = NorveviaClient.getInstance();
        } else
            Log.e( "Norvevia", "EXTRA_QUESTION_ID, EXTRA_CATEGORY_ID and EXTRA_CATEGORY_NAME must be provided" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.question_complete, container, false );
        headerContainer = v.findViewById( R.id.answer_header_container );
        questionContainer = v.findViewById( R.id.question_complete_question_container );
        mainContainer = v.findViewById( R.id.question_complete_main_container );
        loadingContainer = v.findViewById( R.id.loading_container );
        // The header's generic create button is reused here with an add-answer icon; setupHeader
        // attaches its click listener.
        ImageButton answerBtn = (ImageButton) headerContainer.findViewById( R.id.create_content );
        answerBtn.setImageResource( R.drawable.ic_action_add_answer );
        // Forces the description row visible on this screen, because onQuestionCompleteLoaded
        // writes the question description into it.
        questionContainer.findViewById( R.id.question_row_description ).setVisibility( View.VISIBLE );

        // setupHeader reads headerContainer, so it must run after the lookups above.
        setupHeader();
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.highlightItem( NavigationDrawerItem.HOME );
        // A new handler is built on each resume, so returning from the answer form starts a fresh
        // request and shows newly posted answers.
        QuestionCompleteHandler handler = new QuestionCompleteHandler( activity.getApplicationContext(), getFragmentManager() );
        handler.setQuestionCompleteLoadedListener( this );
        mClient.getQuestionComplete( activity, questionID, handler );
        // The loading view stays up until onQuestionCompleteLoaded swaps it for the main
        // container.
        loadingContainer.setVisibility( View.VISIBLE );
        mainContainer.setVisibility( View.GONE );
    }

    @Override
    public void onQuestionCompleteLoaded( QuestionComplete response ) {
        // The answer can arrive after the fragment has left the screen; in that case the UI is not
        // touched.
        if ( isVisible() ) {
            loadingContainer.setVisibility( View.GONE );
            mainContainer.setVisibility( View.VISIBLE );
            // Replaces the category id from the arguments with the one reported in the response.
            categoryID = response.getCategoryID();
            ( (TextView) questionContainer.findViewById( R.id.question_row_answer_count ) ).setText( String.valueOf( response.getAnswers().size() ) );
            ( (TextView) questionContainer.findViewById( R.id.question_row_title ) ).setText( response.getQuestionTitle() );
            ( (TextView) questionContainer.findViewById( R.id.question_row_last_response_info ) ).setText( getString(
                            R.string.txt_question_created_on, response.getQuestionUsername(), response.getQuestionCreationDate() ) );
            ( (TextView) questionContainer.findViewById( R.id.question_row_description ) ).setText( response.getQuestionDescription() );
            // A new adapter is built on every load, replacing the previous answer list completely.
            QuestionCompleteAdapter adapter = new QuestionCompleteAdapter( getActivity(), response.getAnswers() );
            setListAdapter( adapter );
        }
    }

    private void setupHeader() {
        ImageButton backBtn = (ImageButton) headerContainer.findViewById( R.id.btn_back );
        backBtn.setOnClickListener( this );
        ImageButton createAnswer = (ImageButton) headerContainer.findViewById( R.id.create_content );
        createAnswer.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        // frag stays null for back and for unknown ids, so only the create button reaches the
        // transaction below.
        Fragment frag = null;
        Bundle args = null;
        switch ( v.getId() ) {
            case R.id.btn_back:
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.create_content:
                frag = new QuestionInsertFragment();
                // Two entries, because QuestionInsertFragment requires exactly two. The mode is
                // sent as its ordinal and decoded there through Mode.values().
                args = new Bundle( 2 );
                args.putString( QuestionInsertFragment.EXTRA_QUESTION_ID, questionID );
                args.putInt( QuestionInsertFragment.EXTRA_MODE, QuestionInsertFragment.Mode.MODE_ANSWER.ordinal() );
                break;
            default:
                Log.e( "Norvevia", "No listener set for view " + v );
        }
        if ( frag != null ) {
            if ( args != null ) frag.setArguments( args );
            // The fragment is added to the back stack, so returning from the form resumes this
            // fragment and reloads the question.
            getFragmentManager().beginTransaction().replace( R.id.content_frame, frag ).addToBackStack( null ).commit();
        }
    }
}
