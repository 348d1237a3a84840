package com.selvivex.lib;

import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the outside library's view helper.
 */
public final class Utils {
	private Utils() {
	}

	/** Sets the text of the TextView with the given id inside v. */
	public static void t(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text);
	}
}
