/*
 * A dialog holding a rating bar with OK and Cancel buttons. The bar is read only when OK is
 * pressed. Each button calls the listener before dismissing, so the listener runs while the dialog
 * still shows.
 */
package com.DorroLin.ToMarket;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

/**
 * Asks for a rating. OK hands it to the listener, Cancel tells the listener so; both close.
 */
public class RatingViewDialog extends Dialog {

	private IDialogListener listener;

	public RatingViewDialog(Context context, IDialogListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_view);
		setTitle(R.string.rating);
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_view_ratingbar);

		((Button) findViewById(R.id.rating_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The rating goes out as the float that getRating returns, at whatever step size
				// the layout gives the bar.
				listener.onOkClick(ratingBar.getRating());
				dismiss();
			}
		});
		((Button) findViewById(R.id.rating_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCancelClick();
				dismiss();
			}
		});
	}
}
