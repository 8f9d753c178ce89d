/*
 * List row that shows either a diagnostic node (title only) or an FAQ question (title and
 * description). Each setter clears the other field, so only one source is held at a time.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.diagnostic.DiagnosticFAQ;
import com.cyletix.vula.model.diagnostic.DiagnosticNode;

public class DiagnosticNodeListItem extends LinearLayout {

	private Context mContext;
	private TextView titleTextView, descriptionTextView;
	private DiagnosticNode node;
	private DiagnosticFAQ question;

	public DiagnosticNodeListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public static DiagnosticNodeListItem inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (DiagnosticNodeListItem)inflater.inflate(R.layout.widget_diagnostic_node, null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		descriptionTextView = (TextView)this.findViewById(R.id.descriptionTextView);
	}

	public void setNode(DiagnosticNode node) {
		this.node = node;
		this.question = null;

		// A null node, or a call made before inflation has bound the views, returns early and
		// leaves the previous texts on screen.
		if (node == null) return;
		if (titleTextView == null) return;

		setText(titleTextView, node.getTitle());
		descriptionTextView.setVisibility(View.GONE);
	}
	
	public void setQuestion(DiagnosticFAQ question) {
		this.node = null;
		this.question = question;

		if (question == null) return;

		setText(titleTextView, question.getTitle());
		setText(descriptionTextView, this.question.getDescription());
		// Forces the description visible after setText, so a question with a blank description
		// still keeps an empty, visible description view.
		descriptionTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Null or blank text hides the view and clears it; otherwise the view is shown with the text.
	 */
	public void setText(TextView textView, String text) {
		if (VulaUtils.isBlankOrNull(text)) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}
	
}
