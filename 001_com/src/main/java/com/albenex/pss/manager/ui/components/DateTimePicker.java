/*
 * Shows a Swing control for picking a date, with an optional time of day and an optional button
 * that resets both to the current moment. A JXDatePicker supplies the day. When time of day is
 * enabled, a JSpinner backed by a SpinnerDateModel supplies hours, minutes and, optionally,
 * seconds. getDateTime merges the day from the picker with the clock fields from the spinner. The
 * picker and the merge both work in UTC or the default zone, as the utc flag chooses. The
 * constructor builds all children through initialise, so setEnabled and getDateTime can rely on
 * datePicker existing.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.UiUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.plaf.basic.SpinningCalendarHeaderHandler;

public class DateTimePicker extends Container implements InputDialogPanel.NonExpander {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = Log.makeLog();

    private static final String PROP_SPINNINGCALENDAR_ARROWS_SURROUND_MONTH = "SpinningCalendarHeader.arrowsSurroundMonth";

    private Date time;

    private final boolean includeTimeOfDay;

    private final boolean includeSeconds;

    private final boolean includeSetToNowButton;

    private JXDatePicker datePicker;

    private SpinnerDateModel sdm;

    private JSpinner spinner;

    private JButton setToNowButton;

    private boolean utc;

    static {
        // These run once when the class loads, before any picker is built, so every JXDatePicker
        // made here gets a zoomable month view and a spinning header with arrows around the month.
        UIManager.put("JXDatePicker.forceZoomable", Boolean.TRUE);
        UIManager.put("CalendarHeaderHandler", SpinningCalendarHeaderHandler.class.getName());
        UIManager.put(PROP_SPINNINGCALENDAR_ARROWS_SURROUND_MONTH, true);
    }

    public DateTimePicker(Date time, boolean utc, boolean includeTimeOfDay, boolean includeSeconds, boolean includeSetToNowButton) {
        super();
        // Seconds only make sense with a time of day, so when assertions are enabled this rejects
        // includeSeconds without includeTimeOfDay.
        assert includeTimeOfDay || !includeSeconds;
        this.time = time;
        this.utc = utc;
        this.includeTimeOfDay = includeTimeOfDay;
        this.includeSeconds = includeSeconds;
        this.includeSetToNowButton = includeSetToNowButton;
        initialise();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        datePicker.setEnabled(enabled);
        // spinner and setToNowButton stay null when their flags are false, hence the null checks.
        if (spinner != null) {
            spinner.setEnabled(enabled);
        }
        if (setToNowButton != null) {
            setToNowButton.setEnabled(enabled);
        }
    }

    private void initialise() {
        datePicker = new JXDatePicker();
        datePicker.setTimeZone(getTimeZone());
        datePicker.setFormats(new DateFormat[]{FormatUtil.getDateFormat()});
        datePicker.setLinkPanel(UiUtil.makeZeroSizedPanel());
        datePicker.setDate(time);
        if (includeTimeOfDay) {
            Date timeOfDay = time;
            // With a null initial time the spinner starts at the start of today, so it shows 00:00
            // while the date field is empty.
            if (timeOfDay == null) {
                timeOfDay = DateUtil.startOfToday();
            }
            // Null bounds leave the spinner unbounded, and Calendar.MINUTE is the step used when
            // the editor has no field selected.
            sdm = new SpinnerDateModel(timeOfDay, null, null, Calendar.MINUTE);
            spinner = new JSpinner(sdm);
            spinner.setEditor(new JSpinner.DateEditor(spinner, (includeSeconds ? "HH:mm:ss" : "HH:mm")));
            spinner.setFont(datePicker.getFont());
            spinner.getEditor().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            spinner.getEditor().setBackground(UIManager.getColor("TextField.background"));
        }
        if (includeSetToNowButton) {
            setToNowButton = new JButton("Set to " + (includeTimeOfDay ? "now" : "today"));
            setToNowButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Keeps the stored time and both widgets in step; sdm is null when time of day
                    // is off.
                    time = new Date();
                    datePicker.setDate(time);
                    if (sdm != null) {
                        sdm.setValue(time);
                    }
                }
            });
        }

        BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(layout);
        add(datePicker);
        if (spinner != null) {
            add(Box.createHorizontalStrut(3));
            add(spinner);
        }
        if (setToNowButton != null) {
            add(Box.createHorizontalStrut(3));
            add(setToNowButton);
        }
    }

    public Date getDateTime() {
        Date date = datePicker.getDate();
        // A cleared date field gives null, even if the spinner still holds a time.
        if (date == null) {
            return null;
        } else if (!includeTimeOfDay) {
            return date;
        } else {
            // Extract year, month, day from date
            Calendar calDate = this.createCalendar();
            calDate.setTime(date);

            // Extract hours, minutes, seconds from time
            Calendar calTime = this.createCalendar();
            // Only the hour, minute and second of the spinner value are used below, and its day is
            // ignored. For example, a picked day plus a spinner value of 14:30:15 gives that day
            // at 14:30:15 in the picker's zone. Hidden seconds still come from the spinner value.
            calTime.setTime(((SpinnerDateModel) spinner.getModel()).getDate());

            // Use date and time info to create new datetime. It is important
            // to clear only one Calendar object; otherwise, we lose data
            // because computing a field value can have the side effect
            // of adjusting other fields in the calendar
            Calendar cal = createCalendar();
            cal.clear();
            cal.set(Calendar.YEAR, calDate.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, calDate.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, calDate.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND));

            // Returned Date should be in default timezone
            cal.getTimeInMillis();
            cal.setTimeZone(Calendar.getInstance().getTimeZone());
            Date newDateTime = cal.getTime();

            LOG.info("Returning DateTime=%s", newDateTime);
            return newDateTime;
        }
    }

    private Calendar createCalendar() {
        // Returns a fresh calendar on every call, so the three calendars in getDateTime share no
        // state.
        return Calendar.getInstance(this.getTimeZone());
    }

    private TimeZone getTimeZone() {
        if (utc) {
            return TimeZone.getTimeZone("UTC");
        } else {
            return TimeZone.getDefault();
        }
    }
}
