package jack.advancedwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A check box which, when set to stretchToFill, will attempt to resize itself to
 * fit its parent dimensions while auto sizing the font
 * <br/> <br/>
 * Attributes:
 * <ul>
 * <li>ttf_name: The name of the ttf file to use.</li>
 * <li>default_font: If ttf_name is not set then this font will be used instead.</li>
 * <li>stretch_to_fill_width: Should the check box resize to fit its parent width</li>
 * <li>upper_case: Display everything in upper case</li>
 * <li>is_html: Should the text content be treated as html</li>
 * <li>color_on_click: The color the text will change to while the check box is held down</li>
 * <li>max_font_size: The maximum size the font can auto size to</li>
 * </ul>
 */
public class AdvancedCheckBox extends CheckBox {
    private AdvancedHelper advancedHelper;

    /**
     * Without attributes no helper is created; only the other constructors call init.
     */
    public AdvancedCheckBox(Context context) {
        super(context);
    }

    public AdvancedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdvancedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Text set before the helper existed is only run through it again when setup enables
     * translations.
     */
    public void init(AttributeSet attrs) {
        advancedHelper = new AdvancedHelper(this);
        parseAttributes(attrs);
    }

    private void parseAttributes(AttributeSet attrs) {
        advancedHelper.setup(attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The press colour is swapped first; touch handling and its result still come from
        // CheckBox.
        if (advancedHelper != null)
            advancedHelper.onTouchEvent(this, event);

        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper reads sizes after the box has measured itself; a text size it changes applies
        // on a later layout pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (advancedHelper != null)
            advancedHelper.onMeasure();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The null check is needed because TextView's constructor sets text before advancedHelper
        // is assigned. The flag check lets the helper's own setText reach the plain CheckBox
        // version instead of recursing back here.
        if (advancedHelper == null || !advancedHelper.shouldCallHelperSetText())
            super.setText(text, type);
        else
            advancedHelper.setText(this, text, type);
    }
}
