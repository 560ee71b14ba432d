/*
 * A value row item configured through TextItemBuilder, which writes fields directly and returns
 * the one instance it created. The value and label are kept non-null, the value colour starts as
 * opaque grey, and iconRes starts at 0.
 */
package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A row with a label on the left and a value text. iconRes is the trailing arrow: -1 hides it, 0
 * shows the default arrow.
 */
public class ListTextItem extends Item {
    private static final int DEFAULT_VALUE_COLOR = 0xff999999;

    private String value = "";
    private String defaultText;
    private int valueColor = DEFAULT_VALUE_COLOR;
    private int labelColor;
    private int iconRes;
    private boolean alignEnd = true;
    private boolean showDivider = true;

    public ListTextItem(String label) {
        super(label, true, true);
        setType(Type.Text);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Null becomes an empty string, so getValue never returns null and an emptiness check is
        // enough.
        this.value = value == null ? "" : value;
    }

    public void setLabel(String label) {
        // The label lives in Item's tag; null is stored as an empty string.
        setTag(label == null ? "" : label);
    }

    /**
     * Shown in grey while the value is empty.
     */
    public String getDefaultText() {
        return defaultText;
    }

    public int getValueColor() {
        return valueColor;
    }

    public void setContentColor(int color) {
        valueColor = color;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isAlignEnd() {
        return alignEnd;
    }

    public static class TextItemBuilder {
        private final ListTextItem item;

        public TextItemBuilder(String label) {
            item = new ListTextItem(label);
        }

        public TextItemBuilder setValue(String value) {
            item.setValue(value);
            return this;
        }

        /**
         * The leading icon; Item.size holds its drawable id.
         */
        public TextItemBuilder setIcon(int resId) {
            // Writes the same slot as setSize, so whichever of the two is called last wins.
            item.setSize(resId);
            return this;
        }

        public TextItemBuilder setIconRes(int resId) {
            item.iconRes = resId;
            return this;
        }

        public TextItemBuilder setShowArrow(boolean show) {
            if (!show) {
                // Example: setIconRes(x) then setShowArrow(true) keeps x; setShowArrow(false) then
                // setShowArrow(true) gives 0; setShowArrow(false) then setIconRes(x) shows x
                // again, so the order of calls matters.
                item.iconRes = -1;
            } else if (item.iconRes < 0) {
                // Only the hidden marker is reset; a chosen icon, or 0, is left as it is.
                item.iconRes = 0;
            }
            return this;
        }

        public TextItemBuilder setClickable(boolean clickable) {
            item.setClickable(clickable);
            return this;
        }

        public TextItemBuilder setEnabled(boolean enabled) {
            item.setEnabled(enabled);
            return this;
        }

        public TextItemBuilder setSize(int size) {
            item.setSize(size);
            return this;
        }

        public TextItemBuilder setLabelColor(int color) {
            item.labelColor = color;
            return this;
        }

        public TextItemBuilder setShowDivider(boolean show) {
            item.showDivider = show;
            return this;
        }

        public ListTextItem build() {
            return item;
        }
    }
}
