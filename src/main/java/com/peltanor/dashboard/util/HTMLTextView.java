/*
 * A TextView that parses HTML and rebuilds a limited set of its spans on the plain text: bold and
 * italic through custom Roboto typefaces, links tinted blue and made tappable, and superscripts
 * drawn at half size. Any other HTML styling is dropped, because the result starts from the plain
 * string. The three typefaces are static, so they are loaded from assets once, when the first
 * instance runs init, and shared by every instance after that. init also renders an android:text
 * string resource from XML through setHTMLText.
 */
package com.peltanor.dashboard.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltanor.dashboard.R;

/**
 * An HTMLTextView supporting mixed styled text.
 */
public class HTMLTextView extends TextView {
    private static final String BOLD_FONT = "Roboto-Bold.ttf";
    private static final String BOLD_ITALIC_FONT = "Roboto-BoldItalic.ttf";
    private static final String ITALIC_FONT = "Roboto-Italic.ttf";

    /**
     * Null until the first init; filled from assets by whichever instance runs first.
     */
    private static Typeface sBoldTypeface;
    private static Typeface sItalicTypeface;
    private static Typeface sBoldItalicTypeface;

    /**
     * An HTMLTextView constructor.
     *
     * @param context Context
     */
    public HTMLTextView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * An HTMLTextView constructor.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * An HTMLTextView constructor.
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle Default style
     */
    public HTMLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        if (sBoldTypeface == null) {
            sBoldTypeface = Typeface.createFromAsset(context.getAssets(), BOLD_FONT);
        }
        if (sItalicTypeface == null) {
            sItalicTypeface = Typeface.createFromAsset(context.getAssets(), ITALIC_FONT);
        }
        if (sBoldItalicTypeface == null) {
            sBoldItalicTypeface = Typeface.createFromAsset(context.getAssets(), BOLD_ITALIC_FONT);
        }
        if (attrs != null) {
            // getAttributeResourceValue returns 0 when android:text is missing or is a literal
            // rather than a resource reference, so only @string text is re-rendered as HTML.
            int textResId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "text", 0);
            if (textResId != 0) {
                setHTMLText(context.getString(textResId));
            }
        }
    }

    public void setHTMLText(String htmlString) {
        Spanned htmlSpan = Html.fromHtml(htmlString);
        StyleSpan[] spans = htmlSpan.getSpans(0, htmlSpan.length(), StyleSpan.class);
        URLSpan[] urls = htmlSpan.getSpans(0, htmlSpan.length(), URLSpan.class);
        SuperscriptSpan[] superscripts = htmlSpan.getSpans(0, htmlSpan.length(), SuperscriptSpan.class);
        // Only the characters are copied, and each kept style is applied again below.
        Spannable formatted = new SpannableString(htmlSpan.toString());
        // Holds previous span start index to be used to track overlapping spans
        int oldStart = 0;
        // Holds previous span end index. Used for tracking current overlaps and passing previous overlaps
        int oldEnd = 0;
        // Each span is compared only with the one just before it, through oldStart and oldEnd.
        for (StyleSpan span : spans) {
            final int styleStart = htmlSpan.getSpanStart(span);
            final int styleEnd = htmlSpan.getSpanEnd(span);
            // An overlap gets the bold-italic face from the later of the two starts up to the
            // previous end. For example, a previous span over [1,3) and a current span over [2,4)
            // give bold-italic over [2,3).
            if (styleStart < oldEnd) {
                // The previous span end index is greater than the StyleSpan instance's new start index.
                // This is an overlapping styled span
                formatted.setSpan(new AutomaticTypefaceSpan(sBoldItalicTypeface), (styleStart < oldStart) ? oldStart : styleStart, oldEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Apply spans for the overlap to the new span end index per the HTML order - 'T<b>r<i>i</b>s</i>'
                setBoldOrItalicSpan(span, formatted, styleStart, oldStart);
                setBoldOrItalicSpan(span, formatted, oldEnd, styleEnd);
            } else {
                // Apply non-overlapped styled spans
                setBoldOrItalicSpan(span, formatted, styleStart, styleEnd);
            }
            // The current span becomes the reference for the next overlap check.
            oldStart = styleStart;
            oldEnd = styleEnd;
        }
        for (URLSpan span : urls) {
            formatted.setSpan(new URLSpan(span.getURL()), htmlSpan.getSpanStart(span), htmlSpan.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Every link range is tinted with the same resource colour, whatever its target.
            formatted.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.setup_footer_text_blue)), htmlSpan.getSpanStart(span), htmlSpan.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // The movement method is set only when at least one link has a non-empty URL, so taps
            // on those links can open them.
            if (span.getURL().length() > 0) {
                this.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        for (SuperscriptSpan span : superscripts) {
            formatted.setSpan(new SuperscriptSpan(), htmlSpan.getSpanStart(span), htmlSpan.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The 0.5 factor draws superscript text at half the surrounding size.
            formatted.setSpan(new RelativeSizeSpan(.5f), htmlSpan.getSpanStart(span), htmlSpan.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        super.setText(formatted);
    }

    /**
     * Only BOLD and ITALIC map to a typeface; other styles, including BOLD_ITALIC on a single
     * span, add nothing.
     */
    public void setBoldOrItalicSpan(StyleSpan span, Spannable spannable, int spanStart, int spanEnd) {
        switch (span.getStyle()) {
            case Typeface.BOLD:
                spannable.setSpan(new AutomaticTypefaceSpan(sBoldTypeface), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case Typeface.ITALIC:
                spannable.setSpan(new AutomaticTypefaceSpan(sItalicTypeface), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            default:
                break;
        }
    }

    /**
     * An AutomaticTypefaceSpan implementation to support mixed styled text.
     */
    public class AutomaticTypefaceSpan extends TypefaceSpan {

        /**
         * The face drawn for this span, which ignores the family name passed to super.
         */
        private final Typeface newType;

        /**
         * An AutomaticTypefaceSpan constructor.
         *
         * @param type Typeface
         */
        public AutomaticTypefaceSpan(Typeface type) {
            super("");
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        /**
         * Applies the new Typeface to the given Paint.
         *
         * @param paint Paint
         * @param tf Typeface
         */
        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            // A paint with no typeface counts as style 0, normal.
            int oldStyle = (old == null ? 0 : old.getStyle());
            // The styles the paint already had that the new face lacks are synthesised. For
            // example, an old BOLD (1) with a new ITALIC face (2) gives 1 & ~2 = 1, which turns
            // fake bold on.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A skew of -0.25 slants the glyphs to imitate italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
    }

    /**
     * Used in init to read the android:text attribute from XML.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
}
