/*
 * Input filter that removes CR and LF from each inserted span, so pasting "a\r\nb" yields "ab".
 */
package jp.beltelor.android.apsalus.input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops line breaks from typed or pasted text, so an item's text stays on one line.
 */
public final class NewlineStrippingFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Sized to the inserted span, the most that can survive.
		final StringBuilder kept = new StringBuilder(end - start);
		for (int i = start; i < end; i++) {
			final char c = source.charAt(i);
			if (c != '\n' && c != '\r') {
				kept.append(c);
			}
		}
		// null keeps the source as it is.
		return kept.length() == end - start ? null : kept;
	}
}
