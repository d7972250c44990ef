/*
 * Shows a paged list of questions, either for one category (MODE_NORMAL) or for the current user
 * (MODE_USER_QUESTIONS). Each onResume creates a QuestionListHandler and requests either the first
 * page at startSubset or the user's list. questionListLoaded then creates the adapter or appends
 * missing rows, and tells the EndlessScrollListener whether rows remain. The scroll listener calls
 * loadMore with the current item count as the next offset, and those pages reach the same handler.
 * onPause drops the adapter, detaches the listener and cancels requests, so the next resume starts
 * from the first page. An empty category is replaced by the question insert form.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.Util;
import it.norvevia.android.adapters.QuestionListAdapter;
import it.norvevia.android.handlers.QuestionList;
import it.norvevia.android.handlers.QuestionListHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.NorveviaClient;
import it.norvevia.android.listeners.EndlessScrollListener;

/**
 * Fragment to display a list of questions. This fragment operates in two modes:
 * <ol>
 * <li>MODE_NORMAL, in which you must pass category and category name arguments to retrieve the question list for that specific category;
 * <li>MODE_USER_QUESTIONS, in which we pass no argument besides the mode.
 * </ol>
 */
public class QuestionListFragment extends ListFragment implements QuestionListHandler.QuestionListLoadedListener, AdapterView.OnItemClickListener,
                View.OnClickListener, EndlessScrollListener.Loader {

    /**
     * EXTRA_MODE holds a Mode ordinal. The category keys are read only in MODE_NORMAL.
     */
    public static final String EXTRA_CATEGORY_ID = "categoryID";
    public static final String EXTRA_CATEGORY_NAME = "categoryName";
    public static final String EXTRA_MODE = "mode";
    /**
     * Obtained when the fragment is constructed, so it is available even when the arguments are
     * rejected.
     */
    private INorveviaClient mClient = NorveviaClient.getInstance();
    /**
     * Offset of the first page; it is set to 0 and never advanced here, because later pages use
     * the adapter count as the offset instead.
     */
    private int startSubset;
    /**
     * Page size used both for the first request and for every loadMore.
     */
    private int subsetRowCount;
    private String categoryID;
    private String categoryName;
    /**
     * Calls back loadMore through the Loader interface when the user scrolls near the end and
     * loadDone has allowed more.
     */
    private EndlessScrollListener endlessListener = new EndlessScrollListener( this );
    private View headerView;
    private View mainContainer;
    private View loadingContainer;
    /**
     * Replaced on each onResume and reused by loadMore, so paged results reach the current
     * listener.
     */
    private QuestionListHandler handler;

    private Mode mode;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle args = getArguments();
        // Only the mode is required. MODE_NORMAL additionally needs exactly three entries: the
        // mode, the category id and the category name.
        if ( args != null && args.containsKey( EXTRA_MODE ) ) {
            mode = Mode.values()[args.getInt( EXTRA_MODE )];
            if ( mode == Mode.MODE_NORMAL ) {
                if ( args.size() != 3 )
                    Log.e( "Norvevia", "With MODE_NORMAL you must provide EXTRA_CATEGORY_ID and EXTRA_CATEGORY_NAME" );
                else {
                    categoryID = args.getString( EXTRA_CATEGORY_ID );
                    categoryName = args.getString( EXTRA_CATEGORY_NAME );
                }
            }

            // Paging values are set for both modes once the mode is present.
            startSubset = 0;
            subsetRowCount = Util.DEFAULT_ITEMS_TO_LOAD;
        } else
            Log.e( "Norvevia", "You must provide EXTRA_MODE argument to this fragment" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.question_list, container, false );
        mainContainer = v.findViewById( R.id.question_list_main_container );
        loadingContainer = v.findViewById( R.id.loading_container );
        headerView = v.findViewById( R.id.question_list_header_container );

        setupHeader();
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // The list view exists only after onCreateView, so the scroll and click listeners are
        // attached here.
        getListView().setOnScrollListener( endlessListener );
        getListView().setOnItemClickListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();

        if ( mode == Mode.MODE_NORMAL )
            activity.highlightItem( NavigationDrawerItem.HOME );
        else
            activity.highlightItem( NavigationDrawerItem.USER_QUESTION_LIST );

        // A new handler is created on each resume, because onPause detached the listener from the
        // previous one.
        handler = new QuestionListHandler( activity.getApplicationContext(), getFragmentManager() );
        handler.setQuestionListLoadedListener( this );
        String title;
        if ( mode == Mode.MODE_NORMAL )
            title = categoryName;
        else
            title = getString( R.string.user_question_list );
        activity.getSupportActionBar().setTitle( title );
        // The user's list is requested without a category, offset or page size.
        if ( mode == Mode.MODE_NORMAL )
            mClient.getQuestionList( activity, categoryID, startSubset, subsetRowCount, handler );
        else
            mClient.getQuestionListByUser( handler );
        // The header and list stay hidden until the first response arrives.
        loadingContainer.setVisibility( View.VISIBLE );
        headerView.setVisibility( View.GONE );
        mainContainer.setVisibility( View.GONE );
    }

    @Override
    public void questionListLoaded( QuestionList questionList ) {
        boolean moreElements = false;
        // A category with no questions is swapped for the insert form in question mode. The top
        // back-stack entry is popped first, then the form is added with its own entry.
        if ( questionList.getRowsCount() == 0 && mode == Mode.MODE_NORMAL ) {
            // case where we have a category with no questions..let's move directly to create a question
            Fragment frag = new QuestionInsertFragment();
            Bundle args = new Bundle( 2 );
            args.putString( QuestionInsertFragment.EXTRA_CATEGORY_ID, categoryID );
            args.putInt( QuestionInsertFragment.EXTRA_MODE, QuestionInsertFragment.Mode.MODE_QUESTION.ordinal() );
            frag.setArguments( args );
            FragmentManager fm = getFragmentManager();
            fm.popBackStackImmediate();
            fm.beginTransaction().replace( R.id.content_frame, frag ).addToBackStack( null ).commit();

        }
        // A response that arrives while the fragment is not visible leaves the list untouched.
        if ( isVisible() ) {
            QuestionListAdapter adapter = (QuestionListAdapter) getListAdapter();
            if ( adapter == null ) {
                adapter = new QuestionListAdapter( getActivity(), questionList.getQuestions() );
                setListAdapter( adapter );

            } else {
                // Rows are appended only while the adapter holds fewer than the reported rows
                // count. For example, 20 shown and a count of 45 calls addMissing, while 45 shown
                // does not.
                if ( adapter.getCount() < questionList.getRowsCount() ) adapter.addMissing( questionList.getQuestions() );

            }
            loadingContainer.setVisibility( View.GONE );
            headerView.setVisibility( View.VISIBLE );
            mainContainer.setVisibility( View.VISIBLE );
            // For example, 40 rows in the adapter against a count of 45 gives true, so scrolling
            // may trigger another loadMore; 45 of 45 gives false.
            moreElements = getListAdapter().getCount() < questionList.getRowsCount();
            endlessListener.loadDone( moreElements );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the adapter makes the next resume build a fresh one from the first page, which
        // is requested again at offset 0. An answer that arrives once the user has left must not
        // reach this Fragment.
        setListAdapter( null );
        handler.setQuestionListLoadedListener( null );
        // Cancels every pending request on the client, not only this fragment's list requests.
        mClient.cancelAllRequests( true );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // The question id is taken from the tag on the row's title view; a row without a tag only
        // logs an error.
        View title = view.findViewById( R.id.question_row_title );
        String questionId = (String) title.getTag();
        if ( questionId != null ) {
            Fragment fragment = new QuestionCompleteFragment();
            // Always three entries, to match QuestionCompleteFragment's size check. In user mode
            // the category values are null, but the keys are still added, so the size stays 3.
            Bundle args = new Bundle( 3 );
            args.putString( QuestionCompleteFragment.EXTRA_QUESTION_ID, questionId );
            args.putString( QuestionCompleteFragment.EXTRA_CATEGORY_ID, categoryID );
            args.putString( QuestionCompleteFragment.EXTRA_CATEGORY_NAME, categoryName );
            fragment.setArguments( args );
            getFragmentManager().beginTransaction().replace( R.id.content_frame, fragment ).addToBackStack( null ).commit();
        } else
            Log.e( "Norvevia", "QuestionId not set" );
    }

    /**
     * In user mode the create button is hidden and the back button moves to the right edge, with
     * the user list title. Otherwise the generic questions title is used.
     */
    private void setupHeader() {
        ImageButton backBtn = (ImageButton) headerView.findViewById( R.id.btn_back );
        backBtn.setOnClickListener( this );
        ImageButton createQuestion = (ImageButton) headerView.findViewById( R.id.create_content );
        createQuestion.setOnClickListener( this );
        TextView title = (TextView) headerView.findViewById( R.id.question_header_title );
        if ( mode == Mode.MODE_USER_QUESTIONS ) {
            createQuestion.setVisibility( View.GONE );
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
            params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            backBtn.setLayoutParams( params );
            title.setText( R.string.user_question_list );
        } else
            title.setText( R.string.txt_questions );
    }

    @Override
    public void onClick( View v ) {
        Fragment frag = null;
        Bundle args = null;
        switch ( v.getId() ) {
            case R.id.btn_back:
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.create_content:
                frag = new QuestionInsertFragment();
                // Two entries, matching QuestionInsertFragment's check: question mode plus this
                // fragment's category id.
                args = new Bundle( 2 );
                args.putInt( QuestionInsertFragment.EXTRA_MODE, QuestionInsertFragment.Mode.MODE_QUESTION.ordinal() );
                args.putString( QuestionInsertFragment.EXTRA_CATEGORY_ID, categoryID );
                break;
            default:
                Log.e( "Norvevia", "OnClickListener not set for " + v );
        }
        if ( frag != null ) {
            if ( args != null ) frag.setArguments( args );
            // The fragment is added to the back stack, so back from the new screen resumes this
            // list and reloads it from the first page.
            getFragmentManager().beginTransaction().replace( R.id.content_frame, frag ).addToBackStack( null ).commit();
        }
    }

    @Override
    public void loadMore( int currentNumberOfItems ) {
        // The offset is the number of items already shown. For example, with 20 loaded the request
        // asks for subsetRowCount rows starting at 20.
        mClient.getQuestionList( getActivity(), categoryID, currentNumberOfItems, subsetRowCount, handler );
    }

    /**
     * Passed by ordinal, so the declaration order is significant: MODE_USER_QUESTIONS is 0 and
     * MODE_NORMAL is 1.
     */
    public enum Mode {
        MODE_USER_QUESTIONS, MODE_NORMAL
    }
}
