/*
 * Renders a tappable time field that opens a time picker and stores the chosen time in the form as
 * a four-digit HHmm string. getView sets the grouped background, then fills the display from the
 * form manager's stored value or from a DATA or SYMBOL default. The hour and minute are parsed
 * from that value so the picker opens at it. SetTimeListener holds the hour and minute the picker
 * starts from, updates them on each pick and writes the new value back. The clear button restores
 * the label, stores null and installs a fresh listener.
 */
package com.tallera.android.lib.components.form;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppTimeFormat;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;
import java.util.Calendar;

import org.json.simple.JSONObject;

public class CFormTime extends FormComponent {

    /**
     * Checked by isCompatible against the component's required compatibility; when it is lower,
     * getView returns null.
     */
    public static final int VERSION = 1;

    public CFormTime(JSONObject jsonObject, Tab tab) {
        super(jsonObject, tab);
    }

    @Override
    public boolean isCompatible() {
        return (VERSION >= getCompatibility());
    }

    @Override
    public View getView(Context context, ViewGroup listItemParent,ComponentPageFragment componentPageFragment) {
        View view = null;

        if(isVisible() && isCompatible()) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.cformtime, listItemParent, false);
            // A final copy is kept so the clear button's listener can replace the click listener
            // of the whole row.
            final View itemView = view;

            if(
                    (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
                            (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
                    ) {
                // Same neighbour rule as the other form fields, but using the selector drawables
                // because the whole row has a click listener.
                view.setBackgroundResource(R.drawable.component_background_single_selector);
            }
            else if(Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) {
                if(Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
                    view.setBackgroundResource(R.drawable.component_background_middle_selector);
                }
                else {
                    view.setBackgroundResource(R.drawable.component_background_last_selector);
                }
            }
            else {
                view.setBackgroundResource(R.drawable.component_background_first_selector);
            }

            final TextView titleView = (TextView)view.findViewById(R.id.buttonTitleView);

            final View clearButton = view.findViewById(R.id.clearButtonLayout);
            clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    titleView.setText(StringManager.getInstance().getString(getLabel()));
                    getFormManager().updateValue(getFormID(), getInputID(), null);
                    // A new listener drops the previous hour and minute, so after clearing, the
                    // picker opens at the current time instead of at the cleared value.
                    itemView.setOnClickListener(new SetTimeListener(titleView, clearButton));
                    clearButton.setVisibility(View.GONE);
                }
            });

            Serializable values = getFormManagerValue();
            // h and m stay 0 unless a preset parses; they are only passed on when it does.
            int h = 0, m = 0;
            String preset = null;
            if(values != null) {
                preset = (String)values;
            }
            else if(getDefault() != null) {
                switch(getDefault().getType()) {
                    case DATA:
                        preset = getDefault().getValue().toString();
                        break;

                    case SYMBOL:
                        preset = SymbolManager.getInstance().getSymbol(getDefault().getValue().toString());
                        break;
                }
            }

            // The preset must start with four digits in HHmm form: "0930" gives h=9 and m=30. A
            // shorter or non-numeric string throws, and the exception clears the preset so the
            // field falls back to its empty state below.
            if(preset != null) {
                try {
                    titleView.setText(StringCommons.formatTime(preset));
                    h = Integer.valueOf(preset.substring(0,2));
                    m = Integer.valueOf(preset.substring(2,4));
                }
                catch(Exception e) {
                    e.printStackTrace();
                    preset = null;
                }
            }
            if(preset != null) {
                view.setOnClickListener(new SetTimeListener(titleView, clearButton, h, m));
                // A valid preset is written back, so a default becomes the stored value as soon as
                // the view is built.
                getFormManager().updateValue(getFormID(), getInputID(), preset);
                clearButton.setVisibility(View.VISIBLE);
            }
            else {
                view.setOnClickListener(new SetTimeListener(titleView, clearButton));
                titleView.setText(StringManager.getInstance().getString(getLabel()));
                clearButton.setVisibility(View.GONE);
            }
        }
        return view;
    }


    @Override
    public String receiveCommand(Context context ,String command) {
        return null;

    }

    /**
     * The hour and minute fields start at the current clock time when the listener is created; the
     * four-argument constructor overwrites them with a parsed preset.
     */
    private class SetTimeListener implements View.OnClickListener {

        TextView titleView;
        View clearButton;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int m = Calendar.getInstance().get(Calendar.MINUTE);

        public SetTimeListener(TextView titleView, View clearButton) {
            this.titleView = titleView;
            this.clearButton = clearButton;
        }

        public SetTimeListener(TextView titleView, View clearButton, int h, int m) {
            this(titleView, clearButton);
            this.h = h;
            this.m = m;
        }

        @Override
        public void onClick(View view) {

            TimePickerDialog timePicker = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                    // Keeping the picked time means the picker reopens at the user's last choice.
                    h = hourOfDay;
                    m = minuteOfHour;
                    // Both parts are zero-padded to two digits, so 7:05 is stored as "0705", the
                    // same form the preset parser expects.
                    String value = new StringBuilder().append(String.format("%02d", hourOfDay)).append(String.format("%02d",minuteOfHour)).toString();
                    titleView.setText(StringCommons.formatTime(value));
                    getFormManager().updateValue(getFormID(), getInputID(), value);
                    clearButton.setVisibility(View.VISIBLE);
                }
            }, h, m, AppConfig.getInstance().getApplicationTimeFormat() == AppTimeFormat.TIME_24HOUR);
            timePicker.setTitle(StringManager.getInstance().getString(getLabel()));
            timePicker.show();

        }
    }
}
