/*
 * Builds one list row per AppUsageCounter from the backing array. getView fills in the app name, a
 * fixed icon, the formatted usage and the percentage, then gives the row's DataUsageProgressBar a
 * green, yellow or red drawable by percentage and sets its progress and overlay text.
 */
package com.valberia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.R;
import com.valberia.entities.AppUsageCounter;
import com.valberia.util.DataunitUtils;

public class AppUsageListAdapter extends ArrayAdapter<AppUsageCounter> {
	private final Context context;
	/**
	 * This is the array handed to ArrayAdapter, and getView indexes it directly, so position must
	 * lie within its length.
	 */
	private final AppUsageCounter[] values;

	public AppUsageListAdapter(Context context, AppUsageCounter[] values) {
		super(context, R.layout.appusage_listitem, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppUsageCounter appUsage = values[position];

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and attachToRoot false leaves attaching the view to
		// parent to the list.
		View rowView = inflater.inflate(R.layout.appusage_listitem, parent,
				false);

		TextView tvAppName = rowView.findViewById(R.id.tvAppName);
		ImageView imgAppImage = rowView
				.findViewById(R.id.imgAppImage);
		TextView tvAppTotalUsage = rowView
				.findViewById(R.id.tvAppTotalUsage);
		TextView tvAppPercentUsage = rowView
				.findViewById(R.id.tvAppPercentUsage);

		imgAppImage.setImageResource(R.drawable.ic_tab_cellular);

		tvAppName.setText(appUsage.getAppname());
		tvAppTotalUsage.setText(DataunitUtils.formatData(appUsage.getUsage(),
				rowView.getContext()));
		float percentUsed = appUsage.getPercentage();
		tvAppPercentUsage.setText(String.format("%.2f", percentUsed));

		String color = "";
		// The thresholds are strict: 45.0 gives RED, exactly 40.0 or 25.5 gives YELLOW, and
		// exactly 20.0 or below gives GREEN.
		if (percentUsed > 40f) {
			color = "RED";
		} else if (percentUsed > 20f) {
			color = "YELLOW";
		} else {
			color = "GREEN";
		}

		// the progress bar
		DataUsageProgressBar pb = rowView
				.findViewById(R.id.pbUsage);

		Resources res = getContext().getResources();

		// The current drawable's bounds are saved so the new drawable set below can be placed in
		// the same rectangle.
		Rect bounds = pb.getProgressDrawable().getBounds();

		if (color.equals("GREEN")) {
			pb.setProgressDrawable(res.getDrawable(R.drawable.greenprogress));
		} else if (color.equals("YELLOW")) {
			pb.setProgressDrawable(res.getDrawable(R.drawable.yellowprogress));
		} else if (color.equals("RED")) {
			pb.setProgressDrawable(res.getDrawable(R.drawable.redprogress));
		}

		pb.getProgressDrawable().setBounds(bounds);

		pb.setProgress(1);
		pb.setMax(100);
		// The bar truncates the float, so 37.9 shows as 37 of 100, while the text keeps two
		// decimals.
		pb.setProgress((int) percentUsed);
		pb.setTextColor(Color.WHITE);
		pb.setTextSize(30);
		pb.setText(String.format("%.02f%s", percentUsed, "%"));

		return rowView;
	}
}
