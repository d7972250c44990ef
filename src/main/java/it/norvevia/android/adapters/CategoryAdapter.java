/*
 * Shows each Category as a grid row, with an image and a title, inflated from category_row_layout.
 * Images load through the shared ImageLoader singleton, which fetches them and sets them on the
 * row's ImageView. getView reuses recycled rows: the first time a row is built, its two child
 * views are stored in a ViewHolder kept in the row's tag. The list handed to the constructor is
 * read directly by getView, so any change to it shows on the next redraw.
 */
package it.norvevia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.norvevia.android.R;
import it.norvevia.android.handlers.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {

	private Context context;
	private List<Category> data;
	private ImageLoader imageLoader;

	public CategoryAdapter(Context context, Category[] objects) {
		// Arrays.asList returns a fixed-size list, so copying it into an ArrayList lets add() grow
		// the backing list.
		this(context, new ArrayList<Category>(Arrays.asList(objects)));
	}

	public CategoryAdapter(Context context, List<Category> objects) {
		super(context, R.layout.category_row_layout, objects);
		// This is the same list given to the superclass, so items added through add() are reached
		// here by data.get(position).
		this.data = objects;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.category_row_layout, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.grid_row_image);
			holder.titolo = (TextView) convertView
					.findViewById(R.id.grid_row_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Category categoria = data.get(position);
		// When the entry is null, binding is skipped and a recycled row keeps whatever it last
		// showed.
		if (categoria != null) {
			imageLoader.displayImage(categoria.getImageUrl(), holder.image);
			holder.titolo.setText(categoria.getTitle());
		}
		return convertView;
	}

	@Override
	public void add(Category object) {
		super.add(object);
	}

	private static class ViewHolder {
		private TextView titolo;
		private ImageView image;
	}
}
