package com.dorveria.transduck.feature.account.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length limit where chars below 128 count 1 and all others count 2; a max of 4 allows "ab" plus
 * one other char.
 */
public final class WidthLengthFilter extends InputFilter.LengthFilter {
    public WidthLengthFilter(int max) {
        super(max);
    }

    // Non-ASCII characters count as two units of width
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int keep = 0;
        int destLen = dest.length();
        int i;
        // The loop stops one char after the sum passes max, so i - 1 is the longest prefix that
        // still fits. The chars being replaced (dstart to dend) count nothing.
        for (i = 0; keep <= getMax() && i < destLen; i++) {
            keep += i >= dstart && i < dend ? 0 : dest.charAt(i) < 128 ? 1 : 2;
        }
        if(keep > getMax()) {
            // Text already over the limit is cut back to the prefix that fits.
            return dest.subSequence(0, i - 1);
        }
        int sourceLen = source.length();
        int j;
        for (j = 0; keep <= getMax() && j < sourceLen; j++) {
            keep += source.charAt(j) < 128 ? 1 : 2;
        }
        // Keeps as much of the input as fits after the existing text, dropping the char that
        // crossed the limit.
        return source.subSequence(0, keep > getMax() ? j-1 : j);
    }
}
