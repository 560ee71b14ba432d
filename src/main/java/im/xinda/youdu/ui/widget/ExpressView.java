/*
 * A square button for one expression in ChatActivity's panel. A tap inserts the expression's span
 * at the chat input's cursor, or, for the delete-key expressions, erases back from the cursor.
 * setExpression chooses which expression a tap uses, and setImageDrawable sets its picture. Taps
 * do nothing when the context is not a ChatActivity.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.utils.EmojiUtil;

public class ExpressView extends FrameLayout {

    private int expressionType;

    private int expressionIndex;

    private ImageButton expressButton;

    public ExpressView(Context context) {
        this(context, null);
    }

    public ExpressView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpressView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.expression, this);
        expressButton = (ImageButton) findViewById(R.id.express_imageview);

        expressButton.setOnClickListener(view -> {
            Context context1 = context;
            if (context1 instanceof ChatActivity) {
                EditText edit = ((ChatActivity) context1).getChatMsgET();
                int cursor = edit.getSelectionStart();

                String content = (edit.getText().toString());
                // these expressions act as the delete key
                if (expressionIndex == 23 || (expressionType == 4 && expressionIndex == 13)) {
                    if (cursor <= 0) return;
                    if (TextUtils.isEmpty(content)) return;
                    String startContent = content.substring(0, cursor);
                    // If the text before the cursor holds "/:" and EmojiUtil accepts the part from
                    // there to the cursor as an emoji code, that whole code is erased at once.
                    int start = startContent.lastIndexOf("/:");
                    if (start != -1 && EmojiUtil.isEmoji(startContent.subSequence(start, cursor))) {
                        edit.getEditableText().delete(start, cursor);
                    } else if (cursor <= 1 || !EmojiUtil.isInvalidXmlChar(content.charAt(cursor - 1))) {
                        edit.getEditableText().delete(startContent.length() - 1, cursor);
                    } else {
                        edit.getEditableText().delete(cursor - 2, cursor);
                    }
                } else {
                    // The static flag is raised only around the span insertion.
                    ChatActivity.isAddForCode = true;
                    // At or past the end the span is appended; elsewhere it is inserted at the
                    // cursor.
                    if (cursor >= content.length()) {
                        edit.append(EmojiUtil.getEmojiSpanAt(context, expressionType, expressionIndex));
                    } else {
                        edit.getEditableText().insert(cursor, EmojiUtil.getEmojiSpanAt(context, expressionType, expressionIndex));
                    }
                    ChatActivity.isAddForCode = false;
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = getDefaultSize(0, widthMeasureSpec);
        int defaultHeight = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(defaultWidth, defaultHeight);

        // The measured width is passed as both the width and the height spec, so the view ends up
        // square, with each side equal to its width.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setExpression(int type, int index) {
        expressionType = type;
        expressionIndex = index;
    }

    public void setImageDrawable(Drawable drawable) {
        expressButton.setImageDrawable(drawable);
    }

}
