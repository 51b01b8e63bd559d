/*
 * Shared text-widget logic that a widget creates with itself and then feeds its onTouchEvent,
 * onMeasure and setText calls. setup reads the AdvancedParent attributes once to choose the
 * typeface, one-line mode, upper-casing, press color, font size cap, HTML parsing and translation,
 * and marks the helper set up. setText routes new text through translation, HTML and caps, and
 * when width fitting is on it records the text's bounds at a 1px font in textRect. onMeasure uses
 * textRect, or an estimated wrapped height, to resize the font to the parent's measured width or
 * height. The shouldCallHelperSetText flag lets the widget's setText reach the plain TextView
 * while the helper is writing.
 */
package jack.advancedwidgets;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

public class AdvancedHelper {
    private final TextView textView;
    private boolean upperCase;
    private boolean stretchToFillWidth;
    private int maxFontSize;
    private int originalColor;
    private int onClickColor;
    private int previousMeasuredWidth;
    private int previousMeasuredHeight;
    private String previousMeasuredText = "";
    /**
     * Bounds of the current text drawn at a 1px font size, filled by setText only when
     * stretchToFillWidth is on; onMeasure scales its first size guess from this width.
     */
    private Rect textRect;
    private boolean setupComplete;
    private boolean isHtml;
    /**
     * Starts true so the widget's setText calls go through the helper; setText clears it while
     * writing to the view and sets it back afterwards.
     */
    private boolean shouldCallHelperSetText = true;
    private boolean isMeasured;
    private boolean enableTranslations;
    private TranslationObject translationObject;
    private boolean stretchToFillHeight;

    public AdvancedHelper(TextView textView) {
        this.textView = textView;
    }

    public boolean shouldCallHelperSetText() {
        return shouldCallHelperSetText;
    }

    public void setShouldCallHelperSetText(boolean shouldCallHelperSetText) {
        this.shouldCallHelperSetText = shouldCallHelperSetText;
    }

    public void setup(AttributeSet attrs) {
        // Attributes are read against R.styleable.AdvancedParent with no default style; the array
        // is recycled at the end of setup.
        TypedArray ta = textView.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AdvancedParent, 0, 0);
        String chosenFont = ta.getString(R.styleable.AdvancedParent_ttf_name);
        String defaultFont = ta.getString(R.styleable.AdvancedParent_default_font);
        stretchToFillWidth = ta.getBoolean(R.styleable.AdvancedParent_stretch_to_fill_width, false);
        // Width fitting measures the text as one unbroken line, so wrapping and ellipsizing are
        // turned off.
        if (stretchToFillWidth) {
            textView.setEllipsize(null);
            textView.setMaxLines(1);
            textView.setSingleLine(true);
        }
        upperCase = ta.getBoolean(R.styleable.AdvancedParent_upper_case, false);
        stretchToFillHeight = ta.getBoolean(R.styleable.AdvancedParent_stretch_to_fill_height, false);
        Typeface font = null;
        // ttf_name wins over default_font; each is an asset path, and an empty or missing value
        // counts as unset, leaving the current typeface in place.
        if (chosenFont != null && chosenFont.length() > 0)
            font = Typeface.createFromAsset(textView.getContext().getAssets(), chosenFont);
        else if (defaultFont != null && defaultFont.length() > 0)
            font = Typeface.createFromAsset(textView.getContext().getAssets(), defaultFont);

        if (font != null)
            textView.setTypeface(font);

        // The color from before any press, restored on release or cancel.
        originalColor = textView.getCurrentTextColor();
        // 0 is the "no press color" value checked in onTouchEvent, so a fully transparent press
        // color cannot be chosen.
        onClickColor = ta.getColor(R.styleable.AdvancedParent_color_on_click, 0);
        enableTranslations = ta.getBoolean(R.styleable.AdvancedParent_enable_translations, false);
        // With no max_font_size the cap is Integer.MAX_VALUE, so the size checks in onMeasure
        // never take effect.
        maxFontSize = ta.getDimensionPixelSize(R.styleable.AdvancedParent_max_font_size, Integer.MAX_VALUE);
        if (enableTranslations) {
            // When translations are on, the application object must implement
            // TranslationObjectAccess or this cast throws.
            translationObject = ((TranslationObjectAccess)textView.getContext().getApplicationContext()).getTranslationObject();
            // Sends text inflated before the helper existed back through setText so it is
            // translated; its buffer type is kept, so only plain text is changed. For an EditText
            // the hint is translated too.
            setText(textView, textView.getText(), getBufferType());
            if (textView instanceof EditText) {
                if (textView.getHint() != null)
                    textView.setHint(getTranslationFor(textView.getHint().toString()));
            }
        }
        isHtml = ta.getBoolean(R.styleable.AdvancedParent_is_html, false);
        ta.recycle();
        setupComplete = true;
    }

    /**
     * Acts only on non-empty text with a stretch flag set, and it changes the font size rather
     * than the view's size.
     */
    public void onMeasure() {
        if (textView.getText().length() != 0) {
            View parent = (View)textView.getParent();

            if (stretchToFillHeight || stretchToFillWidth) {
                // Fitting repeats when the parent's measured size differs from the last fit or the
                // text differs from previousMeasuredText; a parent with zero width or height is
                // skipped and the cached size is left unchanged.
                if (previousMeasuredWidth != parent.getMeasuredWidth() || previousMeasuredHeight != parent.getMeasuredHeight() || !textView.getText().equals(previousMeasuredText)) {
                    if (parent.getMeasuredWidth() > 0 && parent.getMeasuredHeight() > 0) {
                        previousMeasuredWidth = parent.getMeasuredWidth();
                        previousMeasuredHeight = parent.getMeasuredHeight();
                        isMeasured = true;
                        // textRect is null for text set before setup with translations off, and
                        // empty for text of spaces alone; neither can be fitted to the width.
                        if (stretchToFillWidth && textRect != null && textRect.width() > 0) {
                            // First guess is the parent width over the 1px text width, in integer
                            // division. Example: a 300px parent and text 7px wide at 1px give
                            // 42px.
                            float newSize = parent.getMeasuredWidth() / textRect.width();
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                            TextPaint textPaint = textView.getPaint();
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
                            // The refinement compares against the parent's width minus its
                            // padding, while the guess used the full width.
                            int parentContentWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                            if (bounds.width() > parentContentWidth) {
                                // Steps down 1px at a time until the text fits, stopping before
                                // the size would fall below 1px.
                                while (bounds.width() > parentContentWidth) {
                                    newSize -= 1.0f;
                                    if (newSize < 1.0f)
                                        break;

                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                    textPaint = textView.getPaint();
                                    bounds = new Rect();
                                    textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
                                }
                                if (textView.getTextSize() > maxFontSize)
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                            }
                            else if (bounds.width() < parentContentWidth) {
                                Rect fitRect;
                                // Grows 1px at a time until the text is wider than the content
                                // width, then undoes the last step, leaving the largest size that
                                // still fits. Example: content 280px, text 276px wide at 42px and
                                // 283px at 43px, so the size ends at 42px.
                                do {
                                    newSize += 1.0f;
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                    textPaint = textView.getPaint();
                                    fitRect = new Rect();
                                    textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), fitRect);
                                }
                                while (fitRect.width() <= parentContentWidth);
                                newSize -= 1.0f;
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                // maxFontSize is applied only after fitting, so the cap can leave
                                // the text smaller than the fit but never larger.
                                if (textView.getTextSize() > maxFontSize)
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                            }
                        }
                        else if (stretchToFillHeight) {
                            // Height fitting wraps the text to the parent's full measured width
                            // and compares the estimated height with the parent's measured height,
                            // without padding.
                            float textSize = textView.getPaint().getTextSize();
                            int textRectHeight = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                            if (textRectHeight > parent.getMeasuredHeight()) {
                                while (textRectHeight > parent.getMeasuredHeight()) {
                                    textSize -= 1.0f;
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                    textRectHeight = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                                }
                                if (textView.getTextSize() > maxFontSize)
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                            }
                            else if (textRectHeight < parent.getMeasuredHeight()) {
                                // Grows 1px per step; stops at maxFontSize, or when the estimated
                                // height first exceeds the parent, in which case that step is
                                // undone.
                                do {
                                    textSize += 1.0f;
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                    textRectHeight = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                                    if (textView.getTextSize() > maxFontSize) {
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                                        break;
                                    }
                                    if (textRectHeight > parent.getMeasuredHeight()) {
                                        textSize -= 1.0f;
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                        break;
                                    }
                                }
                                while (true);
                            }
                        }
                    }
                }
            }
        }
    }

    public void onTouchEvent(TextView textView, MotionEvent event) {
        // A press color of 0 turns the color swap off.
        if (onClickColor != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    textView.setTextColor(onClickColor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    textView.setTextColor(originalColor);
                    break;
            }
        }
    }

    public CharSequence getTranslationFor(CharSequence text) {
        // Without a translation object, as when translations are off, the text comes back
        // unchanged.
        return translationObject != null ? translationObject.getTranslationFor(text.toString()) : text;
    }

    /*
    Estimates the height of the text when wrapped to the given width
     */
    public int getHeightOfMultiLineText(final TextPaint paint, final String text, final int wrapWidth) {
        final int fullLength = text.length();
        int linesCount = 0;
        int lengthDone = 0;
        // breakText returns how many characters fit in wrapWidth from lengthDone, so each pass is
        // one wrapped line. Empty text gives 0 lines and a height of 0. A width narrower than one
        // glyph still takes one character per line.
        while (lengthDone < fullLength) {
            final int charsOnLine = paint.breakText(text, lengthDone, fullLength, true, wrapWidth, null);
            lengthDone += Math.max(1, charsOnLine);
            linesCount++;
        }
        // Line height is taken from the bounds of the whole text as one line, so it depends on
        // which glyphs occur. Example: 3 lines with bounds 20px high give 60 + 2*20*0.25 = 70px.
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        final double defaultLineSpacingMultiplier = 0.25;
        final double extraSpace = Math.max(0, (linesCount - 1)*r.height()*defaultLineSpacingMultiplier);
        return (int) Math.floor(r.height()*linesCount + extraSpace);
    }

    public void setText(TextView view, CharSequence text, TextView.BufferType type) {
        isMeasured = false;

        // Clearing the flag makes the widget's setText override call the plain TextView version,
        // so view.setText below does not re-enter this method. It is set back at the end.
        setShouldCallHelperSetText(false);

        // Only NORMAL text is translated, parsed as HTML and upper-cased; editable and spannable
        // text is passed through as given.
        if (type == TextView.BufferType.NORMAL) {
            CharSequence newStr = getTranslationFor(text);
            // HTML is parsed after translation, so translated strings may carry markup.
            if (isHtml)
                newStr = Html.fromHtml(newStr.toString());
            view.setText(newStr);
            // All caps uses setAllCaps from API 14 up, otherwise the compat transformation below.
            if (upperCase)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    textView.setAllCaps(true);
                else
                    textView.setTransformationMethod(AllCapsTransformationMethodCompat.getInstance());
        }
        else
            view.setText(text, type);

        // Measures with the view's own paint set to 1px, recording textRect for onMeasure, which
        // sets the real size again.
        if (stretchToFillWidth) {
            TextPaint textPaint = view.getPaint();
            textPaint.setTextSize(1);
            textRect = new Rect();
            textPaint.getTextBounds(view.getText().toString(), 0, view.getText().length(), textRect);
        }

        setShouldCallHelperSetText(true);
    }

    public TextView.BufferType getBufferType() {
        TextView.BufferType bufferType;
        CharSequence text = textView.getText();
        // Editable is tested before Spannable because every Editable is also a Spannable.
        if (text instanceof Editable)
            bufferType = TextView.BufferType.EDITABLE;
        else if (text instanceof Spannable)
            bufferType = TextView.BufferType.SPANNABLE;
        else
            bufferType = TextView.BufferType.NORMAL;
        return bufferType;
    }

    public boolean hasBeenSetup() {
        return setupComplete;
    }

    /**
     * Supplies the translation map; subclasses override the flags to loosen how text is matched to
     * its keys.
     */
    public static abstract class TranslationObject {
        public abstract Map<String, String> getTranslations();

        public boolean treatEmptyStringsAsNull() {
            return false;
        }

        public boolean ignoreSpaces() {
            return false;
        }

        public boolean ignoreNewLines() {
            return false;
        }

        public boolean ignoreCase() {
            return false;
        }

        /**
         * Normalizes the key before lookup but falls back to the original text. Example: with
         * ignoreSpaces and ignoreCase, "Hello World" looks up "helloworld" and is returned
         * unchanged if no entry exists. Null or empty text is returned as given without a lookup.
         */
        public String getTranslationFor(String text) {
            String translation;
            if (text != null && text.length() != 0) {
                translation = text;
                if (ignoreSpaces())
                    text = text.replace(" ", "");
                if (ignoreNewLines())
                    text = text.replace("\n", "");
                if (ignoreCase())
                    text = text.toLowerCase();
                String found = getTranslations().get(text);
                // An empty translation is used unless treatEmptyStringsAsNull is true, in which
                // case the original text stays.
                if (found != null && (found.length() != 0 || !treatEmptyStringsAsNull()))
                    translation = found;
            }
            else
                translation = text;
            return translation;
        }
    }

    /**
     * Upper-cases displayed text for platforms without setAllCaps.
     */
    public static class AllCapsTransformationMethodCompat implements TransformationMethod {

        private static AllCapsTransformationMethodCompat sInstance;

        /**
         * Created on the first call and reused afterwards.
         */
        static AllCapsTransformationMethodCompat getInstance() {
            if (sInstance == null) {
                sInstance = new AllCapsTransformationMethodCompat();
            }
            return sInstance;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            if (!TextUtils.isEmpty(source)) {
                // Uses the locale of the view's current configuration; empty or null text is
                // returned as is.
                return source.toString().toUpperCase(view.getContext().getResources().getConfiguration().locale);
            }
            return source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                                   Rect previouslyFocusedRect) {
        }
    }

    /**
     * setup casts the application context to this interface to get the translation object.
     */
    public interface TranslationObjectAccess {
        public TranslationObject getTranslationObject();
    }
}
