/*
 * Renders each SLJob as one row that shows only the job's name. New rows inflate the given layout
 * into a fresh LinearLayout wrapper; recycled rows are reused as they are and only have their text
 * updated.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.List;

public class JobListAdapter extends ArrayAdapter<SLJob> {
	int mResource;

	public JobListAdapter(Context context, int resource, List< SLJob> items) {
		super(context, resource, items);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SLJob job = getItem(position);
		LinearLayout jobView;

		// The resource is inflated into a new LinearLayout and attached to it, so findViewById
		// below searches inside that wrapper.
		if (convertView == null) {
			// Using new row
			jobView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(mResource, jobView, true);
		} else {
			// A recycled view is a wrapper this method returned earlier, which is why the cast to
			// LinearLayout holds.
			jobView = (LinearLayout) convertView;
		}

		TextView jobText = (TextView) jobView.findViewById(R.id.jobname);
		jobText.setText(job.getName());

		return jobView;
	}
}
