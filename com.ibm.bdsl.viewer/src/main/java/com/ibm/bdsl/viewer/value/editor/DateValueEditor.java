/*
 * SWT value editor for Date values. It uses a calendar widget and, for the FULL and UNIVERSAL
 * formats, a time widget. createContent builds the widgets and loads the held value into them.
 * apply reads the widgets back into a Date when editing stops, and cancel clears the value. A
 * default-selection event on the calendar also stops the edit.
 */
package com.ibm.bdsl.viewer.value.editor;

import ilog.rules.brl.editor.IlrSWTEditorComposite;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class DateValueEditor extends SWTValueEditor {
    public enum Format { SHORT,  FULL, UNIVERSAL};

    /**
     * Decides whether a time control is created and whether apply reads hours, minutes and
     * seconds.
     */
    private final Format format;

    /**
     * Null until it is set or applied; cancel resets it to null.
     */
    private Date value;

    private DateTime calendar;

    private DateTime time;

    private final SelectionAdapter selectionListener = new SelectionAdapter() {
        public void widgetDefaultSelected(SelectionEvent e) {
            fireEditionStopped();
        }
    };

    public DateValueEditor(IlrValueDescriptor valueDescriptor, Format format) {
        super(valueDescriptor);
        this.format = format;
    }

    protected DateTime createCalendarControl(Composite parent) {
        return new DateTime(parent, SWT.CALENDAR);
    }

    /**
     * SHORT yields null, so the editor is date-only and the applied Date keeps the time of day at
     * which apply ran.
     */
    protected DateTime createTimeControl(Composite parent) {
        switch (format) {
        case FULL:
        case UNIVERSAL:
            return new DateTime(parent, SWT.TIME);
        default:
            return null;
        }
    }

    public void createContent(Composite parent, Locale locale) {
        // Two columns place the calendar and the optional time control side by side.
        parent.setLayout(new GridLayout(2, false));

        calendar = createCalendarControl(parent);
        calendar.addSelectionListener(selectionListener);

        time = createTimeControl(parent);
        if (time != null)
            time.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        // Loads a value that was set before the widgets existed.
        applyToControl(value);
    }

    private void applyToControl(Date value) {
        // A null value leaves the widgets at their defaults.
        if (value != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(value);
            if (calendar != null) {
                calendar.setYear(cal.get(Calendar.YEAR));
                // Calendar.MONTH and DateTime.setMonth both count from 0, so no offset is needed.
                calendar.setMonth(cal.get(Calendar.MONTH));
                calendar.setDay(cal.get(Calendar.DAY_OF_MONTH));
            }
            if (time != null) {
                time.setHours(cal.get(Calendar.HOUR_OF_DAY));
                time.setMinutes(cal.get(Calendar.MINUTE));
                time.setSeconds(cal.get(Calendar.SECOND));
            }
        }
    }

    public void setFocus() {
        calendar.setFocus();
    }

    @Override
    protected void apply() {
        // Starts from the current instant, so fields not set here, such as milliseconds, keep
        // their current values.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, calendar.getYear());
        cal.set(Calendar.MONTH, calendar.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, calendar.getDay());
        if ((format == Format.FULL) || (format == Format.UNIVERSAL)) {
            cal.set(Calendar.HOUR_OF_DAY, time.getHours());
            cal.set(Calendar.MINUTE, time.getMinutes());
            cal.set(Calendar.SECOND, time.getSeconds());
        }

        value = cal.getTime();
    }

    @Override
    protected void cancel() {
        value = null;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = (Date) value;
        applyToControl(this.value);
    }

    public IlrSWTEditorComposite.Dimension getPreferredSize() {
        // Measures the parent that holds both controls, not the calendar alone.
        Point size = calendar.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        return new IlrSWTEditorComposite.Dimension(size.x, size.y);
    }

    @Override
    public void dispose() {
        super.dispose();
        value = null;
        calendar = null;
        time = null;
    }
}
