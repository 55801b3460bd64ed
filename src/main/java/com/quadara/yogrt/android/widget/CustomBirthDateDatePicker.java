/*
 * Shows a date picker dialog for choosing a birth date, limited by minimum and maximum dates from
 * TimestampUtils. The start date is either the caller's date or a replacement date derived from
 * the age limit resources. When the user picks a date, the age is computed and checked against the
 * minimum age limit. A date that is too young shows a toast and never reaches the callback. The
 * dialog is shown before it is returned.
 */
package com.quadara.yogrt.android.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.TimestampUtils;
import com.quadara.yogrt.android.utils.Tools;

import java.util.Calendar;

public class CustomBirthDateDatePicker {
    public interface Callback {
        void onDateSelected(int day, int month, int year);
    }

    /**
     * Months are zero-based as in Calendar and DatePickerDialog, since selmonthOfYear is compared
     * directly with Calendar.MONTH.
     */
    public static DatePickerDialog showDialog(Context context, int selDayOfMonth, int selmonthOfYear,
                                              int selyear, @Nullable final Callback callback) {
        Calendar calendar = Calendar.getInstance();
        // curYear is the current year minus the maximum age limit, so curYear, curMonth and curDay
        // together form the earliest allowed birth date, which is today's month and day in that
        // year.
        int curYear = calendar.get(Calendar.YEAR) - context.getResources()
                .getInteger(R.integer.age_max_limit);
        int curMonth = calendar.get(Calendar.MONTH);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        // On devices that Tools flags, the dialog is built with a Holo light dialog theme wrapper
        // instead of the caller's theme.
        if (Tools.isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        }
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog
                .OnDateSetListener() {

            @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (callback != null) {
                    // The date string is built as day/month/year using the picker's zero-based
                    // month as given.
                    int age = TimestampUtils.birthdateToActualAge(dayOfMonth + "/" + monthOfYear + "/" +
                            year);
                    if (age < view.getContext().getResources().getInteger(R.integer.age_min_limit)) {
                        Tools.showToast(view.getContext(), R.string.birth_date_limit);
                        return;
                    }
                    callback.onDateSelected(dayOfMonth, monthOfYear, year);
                }
            }
        };
        DatePickerDialog datePickerDialog;
        try {
            // A selection earlier than the earliest allowed birth date does not open there. With a
            // maximum limit of 100, any selection more than 100 years back starts the picker at
            // today's month and day in the current year minus the minimum age limit.
            if (selyear < curYear || (selyear == curYear && selmonthOfYear < curMonth)
                    || (selyear == curYear && selmonthOfYear == curMonth &&
                    selDayOfMonth < curDay)) {
                int selectYear = calendar.get(Calendar.YEAR) - context.getResources().getInteger(R.integer
                        .age_min_limit);
                int selectMonth = curMonth;
                int selectDay = curDay;
                datePickerDialog = new DatePickerDialog(context, listener,
                        selectYear, selectMonth, selectDay);
            } else {
                datePickerDialog = new DatePickerDialog(context, listener,
                        selyear, selmonthOfYear, selDayOfMonth);

            }
        } catch (Exception e) {
            // If building the dialog throws, the picker opens 20 years before curYear, that is,
            // the current year minus the maximum limit minus 20.
            datePickerDialog = new DatePickerDialog(context, listener,
                    curYear - 20, curMonth, curDay);
        }

        datePickerDialog.getDatePicker().setMinDate(TimestampUtils.getCalendarMinDate(context));
        datePickerDialog.getDatePicker().setMaxDate(TimestampUtils.getCalendarMaxDate(context));
        datePickerDialog.show();
        return datePickerDialog;
    }
}
