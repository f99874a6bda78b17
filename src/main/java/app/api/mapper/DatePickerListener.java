/*
 * Turns a date picked in a DatePickerDialog into text and passes it, by reflection, to a stored
 * method on a stored target.
 */
package app.api.mapper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import app.support.CrashReporter;

import java.lang.reflect.Method;

public class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    public Object target = null;
    public Method method = null;

    @Override
    public void onDateSet(DatePicker datePicker, int startYear, int startMonth, int startDay) {
        // Builds day/month/year, adding one to the zero-based month, so month 0 is written as 1.
        String pDate = (startDay) + "/" + (startMonth + 1) + "/" + startYear;
        try {
            // Invocation errors are reported, not rethrown.
            this.method.invoke(this.target, pDate);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }


    public DatePickerListener(Context context, Object target, Method method) {
        this.target = target;
        this.method = method;
    }
}
