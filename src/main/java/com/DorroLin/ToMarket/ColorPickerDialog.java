/*
 * A dialog that lays out one button per colour of a fixed palette, marks the button equal to the
 * colour it was given with an asterisk, and on a tap reports that button's colour to the listener
 * before closing itself.
 */
package com.DorroLin.ToMarket;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Offers a few colours, the initial one marked; the chosen one goes to the listener and the
 * dialog closes.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * The palette is fixed, so an initial colour that is not one of these six leaves every button
	 * unmarked.
	 */
	private static final int[] COLORS = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.RED};

	private OnColorChangedListener listener;
	private int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		setTitle(R.string.choose_color);
		LinearLayout choices = (LinearLayout) findViewById(R.id.color_choices);
		for (final int color : COLORS) {
			Button button = new Button(getContext());
			button.setBackgroundColor(color);
			button.setText(color == initialColor ? "*" : "");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener is called first and the dialog is dismissed after it returns.
					listener.colorChanged(color);
					dismiss();
				}
			});
			// A width of 0 with weight 1 gives each of the six buttons an equal share of the row.
			choices.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
