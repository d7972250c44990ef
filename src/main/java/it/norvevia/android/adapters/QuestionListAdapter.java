package it.norvevia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.norvevia.android.R;
import it.norvevia.android.handlers.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows each Question with its answer count, title and a line about the last activity.
 */
public class QuestionListAdapter extends ArrayAdapter<Question> {
	
	private List<Question> data;

	/**
	 * The holder of the logical view of this adapter
	 */
	private static class ViewHolder {
		/** Ref. to answer count */
		TextView answerCount;
		/** Ref. to title */
		TextView title;
		/** Ref. to last answer info */
		TextView lastAnswerInfo;
	}

	public QuestionListAdapter(Context context, Question[] questions) {
		// Copied into an ArrayList because Arrays.asList is fixed-size, and addIfNotExists adds to
		// this list.
		this(context, new ArrayList<Question>(Arrays.asList(questions)));
	}
	
	public QuestionListAdapter(Context context, List<Question> objects) {
		super(context, R.layout.question_list_row, objects);
		this.data = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.question_list_row, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.answerCount = (TextView) convertView.findViewById(R.id.question_row_answer_count);
			viewHolder.lastAnswerInfo = (TextView) convertView.findViewById(R.id.question_row_last_response_info);
			viewHolder.title = (TextView) convertView.findViewById(R.id.question_row_title);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		Question question = data.get(position);
		int answersCount = question.getAnswersCount();
		
		int textId;
		
		// With at least one answer the info line uses the answer template, otherwise the question
		// template; both get the last answer's user name and date.
		if (answersCount > 0)
			textId = R.string.txt_answer_created_on;
		else
			textId = R.string.txt_question_created_on;
		
		// Fill the view
		viewHolder.answerCount.setText(String.valueOf(answersCount));
		viewHolder.title.setText(question.getTitle());
		// The question id is stored on the title view so it can be read back from the row.
		viewHolder.title.setTag(question.getQuestionID());
		viewHolder.lastAnswerInfo.setText(getContext().getString(textId, question.getLastAnswerUserName(), question.getLastAnswerDate()));
		
		return convertView;
	}
	
	/**
	 * Duplicates are detected with Question.equals; the list is notified only when something is
	 * added.
	 */
	public void addIfNotExists(Question q) {
		if (!data.contains(q)) {
			data.add(q);
			notifyDataSetChanged();
		}
	}

	/**
	 * Add the questions not yet shown by this adapter, then sort the given list.
	 * 
	 * @param toAdd
	 */
	public void addMissing(List<? extends Question> toAdd) {
		/* Add single questions to this collection if not yet 
		 * found among the list
		 */
		for (Question q : toAdd)
			addIfNotExists(q);
		// Sorts the caller's list, not the adapter's: questions are added in toAdd's original
		// order. toAdd must be modifiable and its elements mutually comparable.
		Collections.sort(toAdd);
	}
	
}
