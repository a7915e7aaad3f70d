/*
 * Shows a time picker seeded from "hours:minutes" argument text, or from the current time, using
 * the device's 12- or 24-hour setting. It reports the first chosen time to the hosting activity as
 * zero-padded "HH:mm" text. The host must implement TimeChosenListener.
 */
package com.lorvetec.rxm;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * A plain field, so a fragment recreated by the system starts with it false again.
     */
    private boolean timeSet;

    public static TimePickerFragment newInstance(String initialTime) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("value", initialTime);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String value = getArguments().getString("value", "");
        String[] fields = value.split(":");

        int hour, minute;
        // Only text with exactly two fields is parsed: "7:5" gives 7 and 5, while "" or "7:"
        // (split drops the trailing empty part) falls back to now. Fields that are not integers
        // throw NumberFormatException.
        if (fields.length == 2) {
            hour = Integer.parseInt(fields[0]);
            minute = Integer.parseInt(fields[1]);
        } else {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    // Only the first call is handled; later calls do nothing.
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (timeSet) {
           return;
        }
        // Hour 7 and minute 5 become "07:05".
        String iso = String.format(Locale.US, "%02d:%02d", hour, minute);
        TimeChosenListener listener = (TimeChosenListener)getActivity();
        // Set before the listener runs, so an onTimeSet reached again during the listener call is
        // ignored.
        timeSet = true;
        listener.onTimeChosen(iso);
    }

    public interface TimeChosenListener {
        void onTimeChosen(String isoTime);
    }

}
