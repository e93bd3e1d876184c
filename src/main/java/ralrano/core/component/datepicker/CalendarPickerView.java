package ralrano.core.component.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker shown in the deadline dialog; hands on to the framework's CalendarView.
 * It may be inflated off the main thread, so the CalendarView is built only once the view
 * is attached (or fixDialogDimens is called); until then the dates live in plain fields.
 */
public class CalendarPickerView extends FrameLayout {

    private long mMinDate, mMaxDate;
    private Date mSelectedDate;
    private CalendarView mCalendar;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        mMinDate = minDate.getTime();
        mMaxDate = maxDate.getTime();
        mSelectedDate = minDate;
        apply();
        return new FluentInitializer();
    }

    public class FluentInitializer {
        public FluentInitializer withSelectedDate(Date date) {
            mSelectedDate = date;
            apply();
            return this;
        }
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    /** Called once the dialog shows: makes sure the calendar is built and laid out. */
    public void fixDialogDimens() {
        buildCalendar();
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        buildCalendar();
    }

    private void buildCalendar() {
        if (mCalendar != null) {
            return;
        }
        // light calendar on the dialog's white background, whatever the app theme
        mCalendar = new CalendarView(new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Light));
        mCalendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(year, month, day);
                mSelectedDate = c.getTime();
            }
        });
        addView(mCalendar);
        apply();
    }

    private void apply() {
        if (mCalendar != null && mSelectedDate != null) {
            // the calendar may report a day change while its range moves: read the date first
            long selected = mSelectedDate.getTime();
            mCalendar.setMinDate(mMinDate);
            mCalendar.setMaxDate(mMaxDate);
            mCalendar.setDate(selected);
        }
    }
}
