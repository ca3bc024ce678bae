package com.prirolix.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirolix.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of an activity's content with a message and one button; one bar per activity.
 */
public class MessageBar {

	/**
	 * Weak keys let a finished activity be collected together with its bar, whose views belong to
	 * that activity's content.
	 */
	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();

	private View bar;
	private TextView message;
	private TextView button;

	public static MessageBar getInstance(final Activity activity) {
		MessageBar messageBar = bars.get(activity);
		if (messageBar == null) {
			messageBar = new MessageBar();
			bars.put(activity, messageBar);
		}
		return messageBar;
	}

	/**
	 * Adds the bar to the activity's content the first time; an alert bar takes the alert colour.
	 */
	public void init(final Activity activity, final boolean alert) {
		// Inflated once per instance; later calls only change the colour.
		if (bar == null) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			// content only supplies layout params here; addView then attaches the bar.
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(bar);
			message = bar.findViewById(R.id.mbMessage);
			button = bar.findViewById(R.id.mbButton);
		}
		bar.setBackgroundResource(alert ? R.color.bar_alert : R.color.bar);
	}

	/**
	 * icon -1 shows none. The button hides the bar, then calls the listener when there is one.
	 */
	public void show(final String text, final String buttonText, final int icon, final OnMessageClickListener listener) {
		// init must have run first, since it sets message, button and bar.
		message.setText(text);
		message.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		button.setText(buttonText);
		// Each show replaces the click listener, so only the latest listener is called.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		// Puts the bar above views added to content after it.
		bar.bringToFront();
	}

	public interface OnMessageClickListener {
		public void onMessageClick();
	}
}
