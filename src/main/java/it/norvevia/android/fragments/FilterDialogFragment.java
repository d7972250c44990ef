/*
 * Lets the user refine an offers list in an alert dialog, by price range, sort order, brands and,
 * outside search mode, a query text. onCreate reads the brand list, the current filter and the
 * offers mode from the arguments. onCreateDialog builds the view and onResume copies the filter
 * into the fields. Confirm reads the fields back into the same filter object and passes it to the
 * listener set through setListener. The brand picker and the Clear button write into that filter
 * directly, so it is state shared by every step.
 */
package it.norvevia.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.norvevia.android.ParcelableHashMap;
import it.norvevia.android.R;
import it.norvevia.android.http.SearchFilter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FilterDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, View.OnClickListener {

	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_BRAND_LIST = "extra_brand_list";
	public static final String EXTRA_SEARCH_FILTER = "extra_search_filter";

	private List<ParcelableHashMap> brandsList;
	private FilterDialogListener listener;
	private Button brandButton;
	private EditText priceMax;
	private EditText priceMin;
	private Spinner sortSpinner;
	private EditText query;

	private SearchFilter filter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRA_BRAND_LIST)
				&& args.containsKey(EXTRA_SEARCH_FILTER)
				&& args.containsKey(EXTRA_MODE)) {

			brandsList = args.getParcelableArrayList(EXTRA_BRAND_LIST);
			filter = args.getParcelable(EXTRA_SEARCH_FILTER);
			// The mode arrives as an ordinal of OffersFragment.Mode, so the sender must store
			// mode.ordinal() under EXTRA_MODE.
			mode = OffersFragment.Mode.values()[args.getInt(EXTRA_MODE)];

			// A null filter under the key is replaced with a fresh SearchFilter, so the dialog
			// starts from its defaults.
			if (filter == null) {
				filter = new SearchFilter();
			}
		} else {
			Log.e("Norvevia",
					"You should provide EXTRA_BRAND_LIST, EXTRA_SEARCH_FILTER and EXTRA_MODE arguments");
		}
	}

	private OffersFragment.Mode mode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.filter_dialog, null);

		brandButton = (Button) view.findViewById(R.id.btn_filter_brands);
		priceMax = (EditText) view.findViewById(R.id.prezzo_max);
		priceMin = (EditText) view.findViewById(R.id.prezzo_min);
		sortSpinner = (Spinner) view.findViewById(R.id.spinner_sort);
		query = (EditText) view.findViewById(R.id.query);
 
		// In search mode the query field is hidden, but it still exists and is still read into the
		// filter on Confirm.
		if (mode == OffersFragment.Mode.MODE_SEARCH) {
			view.findViewById(R.id.filter_dialog_query_container).setVisibility(
					View.GONE);
		} else {
			view.findViewById(R.id.filter_dialog_query_container).setVisibility(
					View.VISIBLE);
		}
		
		// Fixing layout for API < 11
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			((TextView) view.findViewById(R.id.search_into_results)).setTextColor(Color.WHITE);
			((TextView) view.findViewById(R.id.hint_prezzo_max)).setTextColor(Color.WHITE);
			((TextView) view.findViewById(R.id.hint_prezzo_min)).setTextColor(Color.WHITE);
			((TextView) view.findViewById(R.id.filter_price_range)).setTextColor(Color.WHITE);
			((TextView) view.findViewById(R.id.filter_order)).setTextColor(Color.WHITE);
		}
		
		brandButton.setOnClickListener(this);

		if (brandsList.size() <= 0)
			brandButton.setEnabled(false);

		// The neutral button gets a null listener here and its real one in onStart, once the
		// dialog exists.
		builder.setView(view)
				.setTitle(R.string.txt_refine_your_search)
				.setPositiveButton(R.string.txt_confirm, this)
				.setNeutralButton(R.string.txt_clear_filter, null)
				.setNegativeButton(R.string.txt_cancel, this);
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog's buttons exist only once it is shown, hence onStart. A View listener set
		// directly on the button replaces the one that would dismiss the dialog, so Clear resets
		// the fields while the dialog stays open.
		Button neutralBtn = ((AlertDialog) getDialog())
				.getButton(Dialog.BUTTON_NEUTRAL);

		neutralBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filter = new SearchFilter();
				loadFilters();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume writes the filter's current values back into the fields.
		loadFilters();
	}

	public void setListener(FilterDialogListener listener) {
		this.listener = listener;
	}

	private void createFilter() {
		String priceMaxText = priceMax.getText().toString().trim();
		String priceMinText = priceMin.getText().toString().trim();
		String queryText = query.getText().toString().trim();

		// A field that is empty or not a whole number stays 0 after the parse error is logged.
		int priceMin = 0;
		int priceMax = 0;

		try {
			priceMax = Integer.parseInt(priceMaxText);
		} catch (NumberFormatException e) {
			Log.e("Norvevia", "Exception: " + e.toString());
			e.printStackTrace();
		}
		try {
			priceMin = Integer.parseInt(priceMinText);
		} catch (NumberFormatException e) {
			Log.e("Norvevia", "Exception: " + e.toString());
			e.printStackTrace();
		}

		// Scambio i valori se il minimo è maggiore del massimo
		if (priceMax < priceMin && priceMax != 0) {
			int swap = priceMax;
			priceMax = priceMin;
			priceMin = swap;
		}

		filter.setPrezzoMax(priceMax);
		filter.setPrezzoMin(priceMin);
		// The sort is stored as the spinner's position, and loadFilters selects that same position
		// again.
		filter.setSort(sortSpinner.getSelectedItemPosition());
		filter.setQuery(queryText);

		if (listener != null) listener.applyFilter(filter);
	}

	private void showFilterBrands() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.txt_filter_brands);

		int size = brandsList.size();
		String[] brands = new String[size];
		boolean[] selection = new boolean[size];

		for (int i = 0; i < size; i++) {
			ParcelableHashMap item = brandsList.get(i);
			// Each row reads as the brand's Title followed by its RowCount in brackets, formatted
			// with the device locale.
			String brand = String.format(Locale.getDefault(), "%s (%s)",
					item.get("Title"), item.get("RowCount"));

			brands[i] = brand;

			// A brand starts checked only when its title is already in the filter's brand list.
			if (filter.getListaMarche() != null && filter.getListaMarche().contains(item.get("Title")))
				selection[i] = true;
			else
				selection[i] = false;
		}

		builder.setMultiChoiceItems(brands, selection,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, 
							int which, boolean isChecked) {
						Map<String, String> brandMap = brandsList.get(which);
						if (isChecked) {
							// Checks are written into the filter at once; this sub-dialog's
							// Confirm and Cancel only close it and undo nothing.
							filter.addMarca(brandMap.get("Title"));
						} else {
							filter.removeMarca(brandMap.get("Title"));
						}
					}
				});
		builder.setPositiveButton(R.string.txt_confirm, null);
		builder.setNegativeButton(R.string.txt_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void loadFilters() {
		priceMax.setText(Integer.toString(filter.getPrezzoMax()));
		priceMin.setText(Integer.toString(filter.getPrezzoMin()));
		sortSpinner.setSelection(filter.getSort());

		if (filter.getQuery() == null)
			query.setText("");
		else
			query.setText(filter.getQuery());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			createFilter();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			break;
		default:
			Log.e("Norvevia", "OnClick not implemented for this Dialog button");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_filter_brands:
			showFilterBrands();
			break;
		default:
			Log.e("Norvevia", "OnClick not implemented for this view: " + v);
		}
	}

	public interface FilterDialogListener {
		void applyFilter(SearchFilter filter);
	}
}
