/*
 * Inflates a layout holding a TextSwitcher and its two TextViews, then fills it either with one
 * fixed line or with a list that it rotates. Rotation runs on a main-looper Handler:
 * setTextLinesAndRestart posts nextLine, which shows the next entry and reposts itself. setText, a
 * new list and onActivityDestroy all remove the pending post first. initializeUi must run before
 * any setter, because the setters use the views it finds.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;

/**
 * The text line area of a now-playing page. It shows either one static line (setText) or a list of
 * lines that it cycles through on its own, one line every LINE_INTERVAL ms
 * (setTextLinesAndRestart).
 */
public class TextLinesSwitcher {
	private static final long LINE_INTERVAL = 4000;

	private Context context;
	private ViewGroup viewGroup;
	private TextSwitcher textSwitcher;
	private TextView textView1;
	private TextView textView2;
	private ArrayList<String> lines;
	private int currentLine;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable nextLine = new Runnable() {
		@Override
		public void run() {
			// The index wraps with modulo, so with three lines it runs 0, 1, 2, 0.
			currentLine = (currentLine + 1) % lines.size();
			// setText animates the change through the switcher, while the public setters use
			// setCurrentText, which swaps the text without animation.
			textSwitcher.setText(lines.get(currentLine));
			handler.postDelayed(this, LINE_INTERVAL);
		}
	};

	public TextLinesSwitcher(Context context) {
		this.context = context;
	}

	/**
	 * Inflates the layout (holding the TextSwitcher textSwitcher with textView1 and textView2) into
	 * the parent.
	 */
	public void initializeUi(RelativeLayout parent, int layoutRes) {
		// attachToRoot is false so the parent's layout params apply to the inflated root; the root
		// is then added by hand.
		viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, parent, false);
		parent.addView(viewGroup);
		textSwitcher = (TextSwitcher) viewGroup.findViewById(R.id.textSwitcher);
		textView1 = (TextView) viewGroup.findViewById(R.id.textView1);
		textView2 = (TextView) viewGroup.findViewById(R.id.textView2);
	}

	public ViewGroup getViewGroup() {
		return viewGroup;
	}

	/**
	 * Shows one line and stops cycling.
	 */
	public void setText(String text) {
		handler.removeCallbacks(nextLine);
		lines = null;
		textSwitcher.setCurrentText(text);
	}

	public void setTextColor(int color) {
		textView1.setTextColor(color);
		textView2.setTextColor(color);
	}

	public ArrayList<String> getLines() {
		return lines;
	}

	/**
	 * Shows the first line and cycles through the list from there.
	 */
	public void setTextLinesAndRestart(ArrayList<String> lines) {
		handler.removeCallbacks(nextLine);
		this.lines = lines;
		currentLine = 0;
		textSwitcher.setCurrentText(lines.isEmpty() ? "" : lines.get(0));
		// A list of zero or one lines posts nothing, so nextLine never runs on an empty list,
		// where the modulo would divide by zero.
		if (lines.size() > 1) {
			handler.postDelayed(nextLine, LINE_INTERVAL);
		}
	}

	public void onActivityDestroy() {
		handler.removeCallbacks(nextLine);
	}
}
