/*
 * Shows a grid of categories fetched through the shared client. With no arguments it lists
 * top-level macro categories; with arguments it lists the categories under the macro category they
 * name. onCreate fixes the mode from the arguments, and onActivityCreated uses it to set the
 * action bar title, pick the request and decide what a tap opens. The client answers through
 * onLoadDone, which fills the adapter and swaps the loading view for the grid. Tapping a macro
 * category pushes another instance of this fragment in category mode; tapping a category pushes an
 * offers list.
 */
package it.norvevia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.adapters.CategoryAdapter;
import it.norvevia.android.handlers.Category;
import it.norvevia.android.handlers.CategoryHandler;
import it.norvevia.android.http.INorveviaClient;
import it.norvevia.android.http.NorveviaClient;

import java.util.ArrayList;
import java.util.Collection;

public class CategoryFragment extends Fragment implements CategoryHandler.CategoryLoadedListener {
	
	// Argomenti possibile del Fragment
	public static final String EXTRA_CATEGORY_NAME = "extra_category_name";
	public static final String EXTRA_CATEGORY_ID 	 = "extra_category_id";
	
	private GridView mGridView;
	
	private String macroCategoryId;
	private String macroCategoryName;
	private String actionBarTitle;
	
	/**
	 * Decides which list is requested and which fragment a tap on a grid cell opens.
	 */
	public static enum Mode {
		MACRO_CATEGORIES,
		CATEGORIES
	}
	
	private Mode mode;
	
	private View loadingContainer;
	private View mainContainer;
	private ArrayAdapter<Category> adapter;

	
	public CategoryFragment() {}
		
	@Override
	public void onResume() {
		super.onResume();
		// Evidenzio l'item corretto nel drawer
		((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.HOME);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Se ho niente nei parametri, carico le macro categorie
		// Altrimenti carico le categorie del parametro
		Bundle args = getArguments();
		// Only the presence of a bundle decides the mode; a bundle missing either key still gives
		// CATEGORIES, with a null id or name.
		if(args != null){
			macroCategoryId   = args.getString(EXTRA_CATEGORY_ID);
			macroCategoryName = args.getString(EXTRA_CATEGORY_NAME);
			mode = Mode.CATEGORIES;
		}
		else 
			mode = Mode.MACRO_CATEGORIES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_fragment, container, false);
		mGridView = (GridView) v.findViewById(R.id.grid_view);
		loadingContainer = v.findViewById(R.id.loading_container);
		mainContainer = v.findViewById(R.id.home_fragment_main_container);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Setto il titolo della actionbar.
		// Nel caso delle Macro Categorie e' il titolo generico della Home
		// in caso di categorie appaiono con il nome della Macro Categoria
		if(mode == Mode.MACRO_CATEGORIES)
			setActionBarTitle(getResources().getString(R.string.txt_home));
		else 
			setActionBarTitle(getMacroCategoryName());
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getActionBarTitle());
		
		
		INorveviaClient client = NorveviaClient.getInstance();
		
		// Tapped items are looked up by position in this list, the same one handed to the adapter
		// that onLoadDone appends to.
		final ArrayList<Category> categorie = new ArrayList<Category>();
		adapter = new CategoryAdapter(getActivity(), categorie);
		
		// The handler reports the parsed result back through onLoadDone, since this fragment
		// registers itself as its listener.
		CategoryHandler handler = new CategoryHandler(getActivity().getApplicationContext(), getFragmentManager());
		handler.setLoadedListener(this);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Category categoria = categorie.get(position);
				
				// Se sono nella home e clicco su altre macro categorie
				// visualizzo le categorie di quella Macro
				Fragment nextFragment = null;
				// Both branches end in a replace of content_frame that is added to the back stack,
				// so Back returns to this grid.
				if(mode == Mode.MACRO_CATEGORIES){
					nextFragment =	new CategoryFragment();
					
					// Invio il titolo e l'id della Macro cliccata
					Bundle args = new Bundle(2);
					args.putString(EXTRA_CATEGORY_NAME, categoria.getTitle());
					// The id and name travel under the same keys the new instance reads in its
					// onCreate, so it starts in CATEGORIES mode.
					args.putString(EXTRA_CATEGORY_ID, categoria.getId());
					nextFragment.setArguments(args);
				} else {
					nextFragment = new OffersFragment();
					
					Bundle args = new Bundle(2);	
					// The offers list receives the same two keys, naming the tapped category.
					args.putString(EXTRA_CATEGORY_NAME, categoria.getTitle());
					args.putString(EXTRA_CATEGORY_ID, categoria.getId());
					nextFragment.setArguments(args);
				}
				
				// Cambio il fragment corrente col fragment successivo
				if(nextFragment != null)
					getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.content_frame, nextFragment)
						.commit();
			}});
		
		// Each run of onActivityCreated issues a fresh request, and the grid stays hidden behind
		// the loading view until onLoadDone runs.
		if(mode == Mode.MACRO_CATEGORIES)
			client.getListaMacroCategorie(handler);
		else 
			client.getListaCategorie(getMacroCategoryId(), handler);
		
		
		loadingContainer.setVisibility(View.VISIBLE);
		mainContainer.setVisibility(View.GONE);
		
		mGridView.setAdapter(adapter);
	}
	
	public String getMacroCategoryId() {
		return macroCategoryId;
	}

	public void setMacroCategoryId(String macroCategoryId) {
		this.macroCategoryId = macroCategoryId;
	}
	
	public void setActionBarTitle(String str){
		this.actionBarTitle = str;
	}
	
	public String getActionBarTitle(){
		return actionBarTitle;
	}

	public void setMacroCategoryName(String macroCategoryName) {
		this.macroCategoryName = macroCategoryName;
	}

	public String getMacroCategoryName() {
		return macroCategoryName;
	}

	@Override
	public void onLoadDone(Collection<Category> categories) {
		loadingContainer.setVisibility(View.GONE);
		mainContainer.setVisibility(View.VISIBLE);
		// A null or empty result leaves the grid empty but still visible. Each item goes in
		// through the adapter, so the grid shows it.
		if(categories != null && categories.size() > 0){
			for(Category c : categories) adapter.add(c);
		}
	}
}
