package jack.advancedwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An edit text with the AdvancedHelper attributes of AdvancedTextView. Typed text is editable, so
 * the helper leaves it untranslated; with translations on, the hint is translated.
 */
public class AdvancedEditText extends EditText {
    private AdvancedHelper advancedHelper;

    /**
     * Without attributes no helper is created, and the widget behaves as a plain EditText.
     */
    public AdvancedEditText(Context context) {
        super(context);
    }

    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdvancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        advancedHelper = new AdvancedHelper(this);
        parseAttributes(attrs);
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
