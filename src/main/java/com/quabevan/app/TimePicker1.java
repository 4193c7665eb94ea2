/*
 * A view with two number pickers, hours 0–99 and minutes 0–59, that starts from the cook time held
 * in ActivityNew6. It keeps the current values in fields and reports every change from either
 * picker to one optional listener.
 */
package com.quabevan.app;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class TimePicker1 extends FrameLayout {
	private NumberPicker minutePicker;
	private NumberPicker hourPicker;
	private int hour = 0;
	private int minute = 0;

	private OnTimeChangedListener timeChangedListener = null;

	public interface OnTimeChangedListener {
		public void onTimeChanged(TimePicker1 tp, int hour, int minute);
	}

	public TimePicker1(Context context) {
		super(context);

		// The starting values come from ActivityNew6's static getters, so whatever they return
		// when the view is built is what the pickers show first.
		hour = ActivityNew6.getCookHour();
		minute = ActivityNew6.getCookMinute();

		inflate(context, R.layout.time_picker_dialog, this);

		hourPicker = (NumberPicker) findViewById(R.id.np_hour);
		hourPicker.setMaxValue(99);
		hourPicker.setMinValue(0);
		hourPicker.setValue(hour);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker arg0, int arg1, int arg2) {

				// The value is read back from the picker instead of from the callback's arguments,
				// and then both current fields are reported.
				hour = TimePicker1.this.hourPicker.getValue();

				notifyTimeChanged();

			}
		});

		minutePicker = (NumberPicker) findViewById(R.id.np_minute);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(minute);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
				minute = TimePicker1.this.minutePicker.getValue();

				notifyTimeChanged();

			}
		});

	}

	public void setOnTimeChangedListener(
			OnTimeChangedListener onTimeChangedListener) {
		// Only one listener is kept; a later call replaces the earlier one, and passing null stops
		// the reports.
		timeChangedListener = onTimeChangedListener;

	}

	/**
	 * With no listener set, changes are still stored in the fields but reported to no one.
	 */
	private void notifyTimeChanged() {

		if (timeChangedListener != null)
			timeChangedListener.onTimeChanged(this, hour, minute);

	}
}
