/*
 * Shows a date picker seeded from the "year-month-day" text given to newInstance, or from today
 * when that text does not have three parts, and reports the chosen date to the hosting activity as
 * zero-padded year-month-day text. The initial text travels through the fragment arguments, and
 * onCreateDialog reads it back. The hosting activity must implement DateChosenListener.
 */
package com.lorvetec.rxm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public static DatePickerFragment newInstance(String initialDate) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("value", initialDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String value = getArguments().getString("value", "");
        String[] fields = value.split("-");

        int year, month, day;
        // Only text that splits into exactly three parts is parsed; the empty default or text like
        // "5-2" falls back to the current date, and three parts that are not integers throw
        // NumberFormatException.
        if (fields.length == 3) {
            year = Integer.parseInt(fields[0]);
            // The picker counts months from zero, so a middle field of 03 becomes 2 here.
            month = Integer.parseInt(fields[1]) - 1;
            day = Integer.parseInt(fields[2]);
        } else {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month is shifted back to one-based, so picker month 0 is written as 01; Locale.US
        // keeps the digits ASCII.
        String iso = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        ((DateChosenListener)getActivity()).onDateChosen(iso);
    }

    public interface DateChosenListener {
        void onDateChosen(String isoDate);
    }

}
