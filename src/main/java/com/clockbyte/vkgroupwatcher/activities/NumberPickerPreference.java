/*
 * Preference that shows a dialog for choosing an integer and stores it as an int under the
 * preference key. The constructor reads the max, min, defaultValue, zero_value and format
 * attributes from the XML attribute set. It then picks one of two inner strategies by API level,
 * and both the dialog view and the chosen number come from that object. When the dialog closes
 * with a positive result, the number is persisted and the summary is rebuilt. Every setSummary
 * call here passes getSummary(), so that method alone turns the stored int into text.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.clockbyte.vkgroupwatcher.R;

import java.util.Locale;

public class NumberPickerPreference extends DialogPreference {

    private static final String MAX_ATTR = "max";
    private static final String MIN_ATTR = "min";
    private static final String DEFAULT_ATTR = "defaultValue";
    private static final String ZERO_VALUE_ATTR = "zero_value";
    private static final String FORMTAT_ATTR = "format";

    private int mDefault;
    private int mMax;
    private int mMin;
    private String zeroValue;
    private String format;

    private static Locale LocaleRu = new Locale("ru", "RU");

    /**
     * Set once in the constructor and never replaced, so the dialog view and the value read back
     * on close come from the same object.
     */
    private NumberPickerBase mNumberPickerBase;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.NumberPickerPreference, 0, 0);
        // The attributes are read with a null namespace, so they must be plain unprefixed XML
        // attributes. When an attribute is absent, max falls back to 100, min to 0 and the default
        // to 1, while zero_value and format stay null.
        mMax = attrs.getAttributeIntValue(null, MAX_ATTR, 100);
        mMin = attrs.getAttributeIntValue(null, MIN_ATTR, 0);
        zeroValue = attrs.getAttributeValue(null, ZERO_VALUE_ATTR);
        format = attrs.getAttributeValue(null, FORMTAT_ATTR);
        mDefault = attrs.getAttributeIntValue(null, DEFAULT_ATTR, 1);
        initNumberPicker();
        styledAttributes.recycle();
    }

    private void initNumberPicker() {
        // The implementation is chosen once per instance, and dialog creation goes through it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1)
            mNumberPickerBase = new NumberPickerStandart();
        else
            mNumberPickerBase = new NumberPicker_GINGERBREAD_MR1();

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (restoreValue) {
            // The summary comes from the persisted value, or mDefault if nothing is stored yet.
            setSummary(getSummary());
        }
    }

    @Override
    protected View onCreateDialogView() {
        return mNumberPickerBase.createView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            final int number = mNumberPickerBase.getValue();
            // The number is stored first, so the summary read from it shows the new value.
            persistInt(number);
            setSummary(getSummary());
        }
    }

    /**
     * Returns the pattern given to String.format in getSummary, or null when summaries show the
     * bare number.
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
        // The summary is refreshed at once, so a new pattern shows without waiting for a value
        // change.
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // The value comes from storage rather than from the picker, so it reflects the last
        // persisted choice or mDefault.
        final int value = getPersistedInt(mDefault);
        // A stored 0 is shown as the zero_value text when that attribute is set, for example a
        // word standing for "off", and format is skipped.
        if (value == 0 && zeroValue != null)
            return zeroValue;
        // The Russian locale fixes how the value is formatted whatever the device locale. For
        // example, format "%d h" and value 5 give "5 h"; with no format the result is "5".
        return format != null ? String.format(LocaleRu, format, value) : String.valueOf(value);
    }

    /**
     * Base class for representation of NumberPicker
     */
    private abstract class NumberPickerBase {
        /**
         * Must be called before getValue for the user's choice to be returned; otherwise getValue
         * falls back to the stored value.
         */
        abstract View createView();

        abstract int getValue();
    }

    /**
     * Implementation of NumberPicker for every API other than Gingerbread MR1
     */
    @SuppressLint("NewApi")
    private class NumberPickerStandart extends NumberPickerBase {
        private NumberPicker mNumberPicker;

        private NumberPickerStandart() {
        }

        @Override
        public View createView() {

            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.number_picker_dialog, null);
            mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
            mNumberPicker.setMaxValue(mMax);
            mNumberPicker.setMinValue(mMin);
            // The picker opens on the stored value, or mDefault when nothing is stored yet.
            mNumberPicker.setValue(getPersistedInt(mDefault));
            // Wrapping is off, so scrolling stops at mMin and mMax instead of jumping from one end
            // to the other.
            mNumberPicker.setWrapSelectorWheel(false);
            return view;
        }

        @Override
        int getValue() {
            // When no dialog view was ever created, the stored value is returned, so a close
            // without a view re-persists the same number.
            return mNumberPicker!=null?mNumberPicker.getValue():getPersistedInt(mDefault);
        }

    }

    /**
     * Implementation of NumberPicker for API=Gingerbread MR1
     */
    private class NumberPicker_GINGERBREAD_MR1 extends NumberPickerBase {
        private EditText mTextEditor;

        private NumberPicker_GINGERBREAD_MR1() {
        }

        @Override
        View createView() {
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.text_editor_dialog, null);
            mTextEditor = (EditText) view.findViewById(R.id.text_editor);
            // The editor is filled with the stored number as text, because this variant uses free
            // text entry instead of a picker.
            String textValue = String.valueOf(getPersistedInt(mDefault));
            mTextEditor.setText(textValue);
            return view;
        }

        @Override
        int getValue() {
            if (mTextEditor == null)
                return getPersistedInt(mDefault);

            String number = mTextEditor.getText().toString();
            int finalChosenNumber;

            // Text that is not an integer, such as "", "abc" or a number beyond int range, returns
            // mDefault unclamped instead of the stored value.
            try {
                finalChosenNumber = Integer.parseInt(number);
            } catch (Throwable e) {
               return mDefault;
            }

            // Parsed input is clamped into the range. With min 1 and max 24, "30" becomes 24, "0"
            // becomes 1 and "12" stays 12.
            if (finalChosenNumber < mMin) {
                finalChosenNumber = mMin;
            } else if (finalChosenNumber > mMax) {
                finalChosenNumber = mMax;
            }
            return finalChosenNumber;
        }
    }

}
