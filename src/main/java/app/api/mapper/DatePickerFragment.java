/*
 * Shows a spinner date picker inside an AlertDialog; on OK it passes the chosen date as a
 * day/month/year string to callbackMethod on target through reflection. Callers set selectedDate,
 * ageRestricted, callbackMethod and target before the dialog is first built. The built dialog is
 * cached in `dialog` and returned on every later call. If building fails, a platform
 * DatePickerDialog with a DatePickerListener is returned instead.
 */
package app.api.mapper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.erra.dating.app.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

public class DatePickerFragment extends DialogFragment
{

    /**
     * Read only when the dialog is first built; after OK it is replaced by the parsed chosen date.
     */
    public Date selectedDate = null;
    public Dialog dialog = null;
    /**
     * Day/month/year text with a 1-based month; it stays null until the picker's date changes or
     * OK is pressed.
     */
    public String dateText = null;
    public Method callbackMethod;
    public Object target;

    /**
     * Only the fallback dialog uses these, and only if an exception fires before they are
     * overwritten; month follows Calendar's 0-based scheme, so 1 here is February.
     */
    public int year = 1996, month = 1, day = 1;//initialize default date
    public boolean ageRestricted = false;




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        try {
            // Returning the cached dialog means fields changed after the first build have no
            // effect.
            if (dialog != null) {
                return dialog;
            }

            Calendar calendar = Calendar.getInstance();

            if (selectedDate != null) {
                calendar.setTime(selectedDate);
            }

            // Example: a selectedDate of 15 March 1990 gives year 1990, month 2 and day 15.
            year =  calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);



            View layout = SessionManager.getInstance().activity.getViewFromLayout(R.layout.datepicker_spinner, null);
            DatePicker dp = layout.findViewById(R.id.datePicker);

            // With ageRestricted the picker ranges from 90 to 18 years ago; without it, from
            // tomorrow to 365 days ahead.
            if(ageRestricted) {
                dp.setMinDate(DateUtils.yearsFromNow(-90).getTime());
                dp.setMaxDate(DateUtils.yearsFromNow(-18).getTime());
            } else {


                dp.setMinDate(DateUtils.daysFromNow(1).getTime());
                dp.setMaxDate(DateUtils.daysFromNow(365).getTime());
            }

            dp.init(year, month, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                    // Adds 1 to the month, so picking 15 March 1990 gives "15/3/1990".
                    dateText =  dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;

                }
            });

            AlertDialog.Builder builder =   new AlertDialog.Builder(getActivity(), R.style.PickerDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // If the date was never changed, fall back to the date the picker shows.
                        if (dateText == null) {
                            dateText =  dp.getDayOfMonth() + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                        }
                        // The callback runs first; if it throws, selectedDate is not updated.
                        callbackMethod.invoke(target, dateText);
                        selectedDate = DateUtils.toTimestamp(DateUtils.parseDate(dateText).getTime());
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                    }

                    if (DatePickerFragment.this.dialog != null && DatePickerFragment.this.dialog.isShowing()) {
                        DatePickerFragment.this.dialog.dismiss();
                    }
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    if (DatePickerFragment.this.dialog != null && DatePickerFragment.this.dialog.isShowing()) {
                        DatePickerFragment.this.dialog.dismiss();
                    }
                }
            });
            builder.setView(layout);

            dialog = builder.create();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            // The fallback reuses the last known year, month and day, together with the same
            // target and callback.
            dialog = new DatePickerDialog(getActivity(), new DatePickerListener(getActivity(), target, callbackMethod), year, month, day);
        }
        return dialog;
    }
}
