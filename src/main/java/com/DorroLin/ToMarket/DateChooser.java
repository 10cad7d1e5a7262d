/*
 * An activity with a date picker, a time picker and three buttons. The pickers are loaded once in
 * onCreate and read back only when OK is pressed. Each button sets a result and then ends the
 * activity; Cancel sets RESULT_CANCELED with no extra.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks the reminder date and time of an item, starting from REMINDER_LONG (milliseconds since
 * the epoch), or from now when it is 0. OK and Clear return 670 with REMINDER_LONG, Clear with 0.
 */
public class DateChooser extends Activity {

	public static final String REMINDER_LONG = "REMINDER_LONG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_chooser);
		setTitle(R.string.reminder_date);
		final DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);

		// A missing extra also reads as 0, so the pickers then start at the current date and time.
		long reminder = getIntent().getLongExtra(REMINDER_LONG, 0);
		Calendar calendar = Calendar.getInstance();
		if (reminder != 0) {
			calendar.setTimeInMillis(reminder);
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));

		((Button) findViewById(R.id.date_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar chosen = Calendar.getInstance();
				// clear() zeroes every field before the five picked fields are set, so seconds and
				// milliseconds are 0; picking 9:30 gives exactly 09:30:00.000 local time.
				chosen.clear();
				chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getHour(), timePicker.getMinute());
				returnReminder(chosen.getTimeInMillis());
			}
		});
		((Button) findViewById(R.id.date_clear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 0 is the value that means no reminder, the same value that makes onCreate start
				// from now.
				returnReminder(0);
			}
		});
		((Button) findViewById(R.id.date_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * OK and Clear both answer with result code 670, so a caller tells them apart only by the
	 * extra, 0 meaning cleared.
	 */
	private void returnReminder(long reminder) {
		setResult(670, new Intent().putExtra(REMINDER_LONG, reminder));
		finish();
	}
}
