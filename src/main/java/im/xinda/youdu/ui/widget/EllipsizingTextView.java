/*
 * A text view that does its own tail ellipsizing. It keeps the full text, and on the first draw
 * after the text or the max lines change, it builds a StaticLayout at the view's inner width. If
 * the text needs more lines than allowed, it cuts the text to fit, ends it with "..." and sets
 * that shorter text. Listeners hear only when the ellipsized state flips.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends AppCompatTextView {

    private boolean ellipsized;
    private String fullText;
    private boolean needsRecompute;
    /**
     * Raised while ellipsize calls setText, so onTextChanged does not replace fullText with the
     * shortened text.
     */
    private boolean settingText;

    private final List<EllipsizeListener> listeners = new ArrayList<>();
    private int maxLines;
    private boolean maxLinesSet;
    private float spacingMultiplier = 1;
    private float spacingAdd = 0;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Left empty so the platform's ellipsizing cannot be turned on; only ellipsize truncates.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        this.maxLinesSet = true;
        needsRecompute = true;
    }

    @Override
    public int getMaxLines() {
        // -1 means no limit was set through this view, and ellipsize then keeps the full text.
        return maxLinesSet ? this.maxLines : -1;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored so that buildLayout counts lines with the same spacing the view draws with.
        this.spacingAdd = add;
        this.spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!settingText) {
            fullText = text.toString();
            needsRecompute = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsRecompute) {
            super.setEllipsize(null);
            ellipsize();
        }
        super.onDraw(canvas);
    }

    private void ellipsize() {
        boolean isEllipsized = false;
        int maxLines = getMaxLines();
        String text = fullText;

        if (maxLines != -1) {
            Layout layout = buildLayout(text);
            if (layout.getLineCount() > maxLines) {
                isEllipsized = true;
                // With maxLines 2 and a four-line layout, the text is cut at the end of the second
                // line.
                text = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops whole words from the end until the text plus the dots fits; a tail with no
                // space ends the loop even if it still does not fit.
                while (buildLayout(text + "...").getLineCount() > maxLines) {
                    int lastSpace = text.lastIndexOf(' ');
                    if (lastSpace == -1)
                        break;
                    text = text.substring(0, lastSpace);
                }
                try {
                    // Replaces the last three characters with the dots; a text shorter than three
                    // characters makes substring throw, which is logged and leaves the text
                    // without dots.
                    text =text.substring(0, text.length() - 3) + "...";
                } catch (Exception e) {
                    LogUtils.logThrowable(e);
                }

            }
        }

        if (!text.equals(getText())) {
            settingText = true;
            try {
                setText(text);
            } finally {
                settingText = false;
            }
        }

        needsRecompute = false;

        if (isEllipsized != ellipsized) {
            ellipsized = isEllipsized;
            for (EllipsizeListener listener : listeners)
                listener.onEllipsizeStateChanged(isEllipsized);
        }
    }

    private Layout buildLayout(String text) {
        // The width excludes horizontal padding; this runs from onDraw, after the view has been
        // laid out.
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
    }

    public interface EllipsizeListener {
        void onEllipsizeStateChanged(boolean ellipsized);
    }
}
