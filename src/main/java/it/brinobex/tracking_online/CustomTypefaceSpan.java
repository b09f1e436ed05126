/*
 * Swaps the paint's typeface for the stored Typeface when text is measured and when it is drawn,
 * so measured widths match the rendered glyphs. The family string passed to the superclass is not
 * used by either override.
 */
package it.brinobex.tracking_online;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

// Span che applica al testo il font personalizzato (es. quello caricato dagli assets)

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applicaFont(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applicaFont(paint);
    }

    private void applicaFont(Paint paint) {
        paint.setTypeface(newType);
    }
}
