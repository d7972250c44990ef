/*
 * Shows Answer items as rows inflated from answer_list_row, each with the answer's creation date,
 * username and description. A new row is inflated only when none is offered for reuse. Its three
 * TextViews are then stored in a ViewHolder in the row's tag, so later calls can skip
 * findViewById. The rows are bound from the same list the superclass manages.
 */
package it.norvevia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.norvevia.android.R;
import it.norvevia.android.handlers.Answer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuestionCompleteAdapter extends ArrayAdapter<Answer> {

	private List<Answer> data;

	public QuestionCompleteAdapter(Context context, Answer[] data) {
		// Copying into an ArrayList gives a growable list, since Arrays.asList is fixed-size.
		this(context, new ArrayList<Answer>(Arrays.asList(data)));
	}

	public QuestionCompleteAdapter(Context context, List<Answer> data) {
		super(context, R.layout.answer_list_row, data);
		// This keeps a reference to the superclass's list, so getView sees any item added later.
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.answer_list_row, parent,
					false);

			viewHolder = new ViewHolder();
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.answer_row_date);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.answer_row_description);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.answer_row_username);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		// position comes from the superclass count, which is this list's size, so it stays in
		// range.
		Answer answer = data.get(position);
		viewHolder.date.setText(answer.getCreationDate());
		viewHolder.username.setText(answer.getUsername());
		viewHolder.description.setText(answer.getDescription());

		return convertView;
	}

	private static class ViewHolder {
		private TextView date;
		private TextView description;
		private TextView username;
	}

}
