/*
 * Shows a dialog with two date pickers, pre-set from an optional initial range, and reports the
 * chosen start and end to a listener as epoch milliseconds. The positive button stores both dates
 * in fields, and onDismiss then hands those fields to the listener.
 */
package com.tordabex.dashboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;

import com.PelvaVel.MobileAssistant.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangeDialog extends DialogFragment {

	long startDate;
	long endDate;
	long initialStart;
	long initialEnd;

	public interface DateRangeListener {
		void onRangeSelected(long start, long end);
	}

	private DateRangeListener dateListener;

	public void setListener(DateRangeListener listener) {
		dateListener = listener;
	}

	public void setInitialRange(long start, long end) {
		initialStart = start;
		initialEnd = end;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.date_dialog_content, null);

		Calendar c = Calendar.getInstance();

		final DatePicker startPicker = v.findViewById(R.id.start_date);
		// A start of zero or less leaves the picker on its default date.
		if (initialStart > 0) {
			c.setTimeInMillis(initialStart);
			startPicker.updateDate(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}

		final DatePicker endPicker = v.findViewById(R.id.end_date);
		if (initialEnd > 0) {
			c.setTimeInMillis(initialEnd);
			endPicker.updateDate(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}

		return new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle(getResources().getString(R.string.date_range))
				.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DatePicker months are zero-based like Calendar's, and this constructor
						// sets local midnight, so each stored value is the start of the picked
						// day.
						Calendar calendar = new GregorianCalendar(startPicker.getYear(),
								startPicker.getMonth(),
								startPicker.getDayOfMonth());
						startDate = calendar.getTimeInMillis();

						calendar = new GregorianCalendar(endPicker.getYear(),
								endPicker.getMonth(),
								endPicker.getDayOfMonth());
						endDate = calendar.getTimeInMillis();
					}
				})
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dismissAllowingStateLoss();

		// AlertDialog runs the button's onClick before dismissing, so the fields are already set
		// when the listener reads them here.
		if (dateListener != null) {
			dateListener.onRangeSelected(startDate, endDate);
		}
	}
}
