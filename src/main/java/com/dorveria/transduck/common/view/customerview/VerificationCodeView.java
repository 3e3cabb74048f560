/*
 * Lays out a row of four bordered digit boxes and stacks a full-width, invisible EditText over
 * them. Taps and the keyboard go to the EditText, while the boxes show its text one character
 * each. Every text change redraws all boxes from the current text, then tells the listener whether
 * all four digits are in or the input only changed. Callers read, set or clear the code through
 * the EditText rather than the boxes.
 */
package com.dorveria.transduck.common.view.customerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorveria.transduck.common.view.util.ScreenMetrics;

/**
 * An SMS code input: one box per digit over a transparent EditText that takes the typing.
 */
public class VerificationCodeView extends FrameLayout {

    public interface InputCompleteListener {
        void onInputComplete(int length);

        void onInputChanged();
    }

    /**
     * The number of boxes, also used as the EditText's maximum length, so the text never runs past
     * the boxes.
     */
    private static final int ET_NUMBER = 4;

    private final EditText editText;
    private final TextView[] boxes = new TextView[ET_NUMBER];
    private InputCompleteListener inputCompleteListener;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each box is 48 dp square with a margin of a sixth of that on each side; for example, 144
        // px boxes get 24 px margins.
        int size = ScreenMetrics.dpToPx(48);
        for (int i = 0; i < ET_NUMBER; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            box.setTextColor(Color.parseColor("#222222"));
            GradientDrawable border = new GradientDrawable();
            border.setStroke(ScreenMetrics.dpToPx(1), Color.parseColor("#999999"));
            box.setBackground(border);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 6, 0, size / 6, 0);
            row.addView(box, params);
            boxes[i] = box;
        }
        // The row wraps its content, so its width is four boxes plus their margins, and it is
        // centred in the frame.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The LengthFilter also applies to text set from code, so showDigits never sees more
        // characters than there are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ET_NUMBER)});
        // Text, background and cursor are hidden so that only the boxes show the digits, while the
        // EditText still takes focus and input.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        // It is added after the row, so it lies on top and receives the touches; its height
        // matches the boxes.
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, including setEditTextContent and clearInput, so the
                // boxes always mirror the text.
                showDigits(s.toString());
            }
        });
    }

    /**
     * Box i gets the i-th character or is blanked; for example, "12" fills boxes 0 and 1, empties
     * 2 and 3, and then reports onInputChanged because 2 is not 4.
     */
    private void showDigits(String content) {
        for (int i = 0; i < ET_NUMBER; i++) {
            boxes[i].setText(i < content.length() ? String.valueOf(content.charAt(i)) : "");
        }
        if (inputCompleteListener != null) {
            // Only exactly four characters count as complete, so deleting from four back to three
            // reports a change.
            if (content.length() == ET_NUMBER) {
                inputCompleteListener.onInputComplete(content.length());
            } else {
                inputCompleteListener.onInputChanged();
            }
        }
    }

    /**
     * Passing null removes the listener; showDigits checks for one on every change.
     */
    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    public EditText getEditText() {
        return editText;
    }

    public int getEtNumber() {
        return ET_NUMBER;
    }

    public String getInputContent() {
        return editText.getText().toString();
    }

    public void setEditTextContent(String content) {
        editText.setText(content);
        // Moves the cursor to the end so that further typing appends after the given code.
        editText.setSelection(editText.getText().length());
    }

    public void clearInput() {
        // Clearing also fires the watcher, which blanks every box and reports onInputChanged.
        editText.setText("");
    }
}
