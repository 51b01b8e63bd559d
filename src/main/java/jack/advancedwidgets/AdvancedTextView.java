package jack.advancedwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A text view which, when set to stretchToFill, will attempt to resize itself to
 * fit its parent dimensions while auto sizing the font
 * <br/> <br/>
 * Attributes:
 * <ul>
 * <li>ttf_name: The name of the ttf file to use.</li>
 * <li>default_font: If ttf_name is not set then this font will be used instead.</li>
 * <li>stretch_to_fill_width: Should the text view resize to fit its parent width</li>
 * <li>upper_case: Display everything in upper case</li>
 * <li>is_html: Should the text content be treated as html</li>
 * <li>color_on_click: The color the text will change to while the text view is held down</li>
 * <li>max_font_size: The maximum size the font can auto size to</li>
 * </ul>
 */
public class AdvancedTextView extends TextView {
    private AdvancedHelper advancedHelper;

    /**
     * Without attributes no helper is created, and setText falls through to plain TextView.
     */
    public AdvancedTextView(Context context) {
        super(context);
    }

    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdvancedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        advancedHelper = new AdvancedHelper(this);
        parseAttributes(attrs);
        // The super constructor set the text before the helper existed; setting it again lets the
        // helper process it with the loaded attributes.
        setText(getText());
    }

    private void parseAttributes(AttributeSet attrs) {
        advancedHelper.setup(attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (advancedHelper != null)
            advancedHelper.onTouchEvent(this, event);

        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper runs before super.onMeasure, so a text size it picks is used in this
        // measurement. It reads the parent's recorded size, which is 0 until the parent is first
        // measured.
        if (advancedHelper != null)
            advancedHelper.onMeasure();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (advancedHelper == null || !advancedHelper.shouldCallHelperSetText())
            super.setText(text, type);
        else
            advancedHelper.setText(this, text, type);
    }
}
