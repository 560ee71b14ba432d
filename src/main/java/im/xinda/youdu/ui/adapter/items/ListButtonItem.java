/*
 * A switch row item built through its Builder, which writes the fields directly and hands back the
 * same instance; checked starts false and the divider starts shown.
 */
package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A row with a label and an on/off switch.
 */
public class ListButtonItem extends Item {
    private boolean checked;
    private boolean showDivider = true;

    public ListButtonItem(String label) {
        super(label, true, true);
        setType(Type.Button);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class Builder {
        private final ListButtonItem item;

        public Builder(String label) {
            item = new ListButtonItem(label);
        }

        public Builder setChecked(boolean checked) {
            item.checked = checked;
            return this;
        }

        public Builder setShowDivider(boolean show) {
            item.showDivider = show;
            return this;
        }

        public Builder setSize(int size) {
            item.setSize(size);
            return this;
        }

        /**
         * Returns the one item the Builder made, so calling build twice yields the same object and
         * later Builder calls still change it.
         */
        public ListButtonItem build() {
            return item;
        }
    }
}
