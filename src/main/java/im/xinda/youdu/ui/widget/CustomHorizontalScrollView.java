/*
 * Shows a horizontal strip of selected people as avatar-and-name items, followed by a delete
 * button. addItem inserts items before that button and counts them in selectCount. Tapping an item
 * removes it and reports it through onItemSelected. Tapping the button's icon rebuilds the strip
 * through reset and then calls onRemoveAll. Items are found by the id string stored under
 * tag_first, and the untagged delete button marks where the items end. Only the two-argument
 * constructor creates the inflater, margin and container that the other methods use.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.utils.ResourceUtils;

public class CustomHorizontalScrollView extends HorizontalScrollView
{
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Gets both the remove-all and the single-item callbacks; addDeleteButton checks it for null
     * before calling.
     */
    private OnRemoveAllListener removeAllListener;
    /**
     * Raised by addItem, lowered by each successful removal and zeroed by reset; the delete button
     * is never counted.
     */
    private int selectCount=0;
    private int iconRightMargin;

    public interface OnRemoveAllListener
    {
        void         onRemoveAll();
        void         onItemSelected(Object item);
    }

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater=LayoutInflater.from(context);
        iconRightMargin=context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
        setupContainer(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

    }

    public  void  addItem(long id,String title)
    {
        View item=inflater.inflate(R.layout.search_select_show_item,null);
        // The id is stored as a string, so id 42 becomes "42", which is the form the remove
        // methods compare against.
        item.setTag(R.id.tag_first,""+id);
        item.setOnClickListener(itemClickListener);
        HeadPortraitView icon=item.findViewById(R.id.search_select_show_item_ico);
        ImageLoader.getInstance().loadUserAvatar(icon,id);
        TextView name=(TextView)item.findViewById(R.id.search_select_show_item_name);
        name.setText(title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin=iconRightMargin;
        // items go in front of the delete button, which stays last
        container.addView(item,container.getChildCount()-1,layoutParams);
        selectCount=selectCount+1;
    }

    public  void   scrollToEnd()
    {
        // The 100 ms delay lets a layout pass run after a new item is added, so fullScroll sees
        // the wider container and reaches its real right end.
        postDelayed(() -> fullScroll(FOCUS_RIGHT),100);

    }

    public  void  removeItemById(long id)
    {
        // Items come before the delete button, so reaching the untagged button stops the search
        // without removing anything. Only the first match is removed.
        for (int i=0;i<container.getChildCount();i++)
        {
            View view=container.getChildAt(i);
            if (view.getTag(R.id.tag_first)==null)
            {
                return;
            }
            if (view.getTag(R.id.tag_first).equals(""+id))
            {
               container.removeViewAt(i);
               selectCount=selectCount-1;
               break;

            }

        }
    }

    public  void  removeItemByTag(String tag)
    {
        for (int i=0;i<container.getChildCount();i++)
        {
            View view=container.getChildAt(i);
            if (view.getTag(R.id.tag_first)==null)
                return;
            if (view.getTag(R.id.tag_first).equals(tag))
            {
                container.removeViewAt(i);
                selectCount=selectCount-1;
                break;

            }

        }
    }

    public void  clearItems()
    {
        // This also removes the delete button and leaves selectCount as it is; reset pairs it with
        // zeroing the count and adding the button back.
        container.removeAllViews();
    }

    private  void  setupContainer(Context context)
    {
        container=new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.BOTTOM;
        addView(container,layoutParams);
        addDeleteButton();
    }

    public  void  reset()
    {
        clearItems();
        selectCount=0;
        addDeleteButton();
    }


    private   void  addDeleteButton()
    {
       // Reuses the person item layout so the button matches the items in size, with a fixed
       // drawable and label in place of an avatar.
       View   deleteButton=inflater.inflate(R.layout.search_select_show_item,null);
       // -1 is View.NO_ID. The button also gets no tag_first, which is how the remove loops
       // recognise it.
       deleteButton.setId(-1);
       ImageView icon=deleteButton.findViewById(R.id.search_select_show_item_ico);
       // Only the icon is clickable. reset runs before the callback, so the listener sees an empty
       // strip with selectCount at 0.
       icon.setOnClickListener(v -> {
           reset();
           if (removeAllListener!=null)
               removeAllListener.onRemoveAll();
       });
        icon.setImageResource(R.drawable.select_session_person_delete_ico);
        TextView name=deleteButton.findViewById(R.id.search_select_show_item_name);
        name.setText(ResourceUtils.getString(R.string.yddelete));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin=iconRightMargin;
        // Index 0 in an empty container makes it the only child, so each later addItem lands
        // before it.
        container.addView(deleteButton,0,layoutParams);
     }


    View.OnClickListener   itemClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // tag_second is reported when present, otherwise the id string. The view is removed
           // before the callback runs.
           String tag=(String) v.getTag(R.id.tag_first);
           Object o=v.getTag(R.id.tag_second);
           if (o==null)
               o=tag;
           removeItemByTag(tag);
            removeAllListener.onItemSelected(o);
        }
    };

    public int getSelectCount()
    {
        return  selectCount;
    }


    public void setOnRemoveAllListener(OnRemoveAllListener listener)
    {
        this.removeAllListener=listener;

    }


}
