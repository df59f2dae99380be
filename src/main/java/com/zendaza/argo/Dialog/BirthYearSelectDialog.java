/*
 * A dialog whose number picker spans the current year and the hundred before it, starting twenty
 * years back; a confirm tap passes the picked year as a string to the listener, if one is set, and
 * then closes.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

import java.util.Calendar;

/**
 * Picks a birth year, from 100 years ago to this year; confirm hands the year to the listener.
 */
public class BirthYearSelectDialog extends BaseDialog {
    private BirthYearSelectListener mListener;

    public interface BirthYearSelectListener {
        void onSelect(String birthYear);
    }

    public BirthYearSelectDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_birth_year);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The range follows the clock at creation: with a current year Y the picker runs from
        // Y-100 to Y (101 values) and starts on Y-20.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        NumberPicker picker = findViewById(R.id.birth_year_picker);
        picker.setMinValue(year - 100);
        picker.setMaxValue(year);
        picker.setValue(year - 20);
        // Without wrapping, scrolling stops at the ends instead of jumping from the oldest year to
        // the current one.
        picker.setWrapSelectorWheel(false);
        // The dialog is dismissed whether or not a listener is set.
        findViewById(R.id.birth_year_confirm).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onSelect(String.valueOf(picker.getValue()));
            }
            dismiss();
        });
    }

    public void setListener(BirthYearSelectListener listener) {
        mListener = listener;
    }
}
