/*
 * Declares a RadioGroup subclass that adds only the constructor used for layout inflation, so its
 * look comes from the layout and styles.
 */
package com.valberia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * RadioGroup shown as a row of segments, one checked at a time; the layout gives its buttons.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
