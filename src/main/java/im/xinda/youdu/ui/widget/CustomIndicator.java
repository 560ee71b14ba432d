package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.app.YouduApp;

import java.util.List;

public class CustomIndicator extends  LinearLayout {

    /**
     * Resolved once, when the class loads, from the application context.
     */
    private   static final int logoBlueColor= ContextCompat.getColor(YouduApp.getContext(),R.color.logo_blue);

    private int textColor;
    /**
     * 1 means textColor holds a color-state-list resource id. 0 means it holds a plain color
     * value.
     */
    private int textColorMode = 1;
    private float textSize = 2.0F;
    private SparseBooleanArray enabledMap = new SparseBooleanArray();
    private int selectedIndex;
    private int defaultIndex = 0;
    private Context context;
    private OnSelectedListener selectedListener;

    public interface OnSelectedListener
    {
        void onItemSelected(int code);
    }

    public CustomIndicator(Context context) {
        super(context);
    }

    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        setOrientation(HORIZONTAL);

        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.CustomIndicatorStyle);
        int n=a.getIndexCount();
        int attr;
        for (int i=0;i<n;i++)
        {
            attr=a.getIndex(i);
            // getIndex returns the position within CustomIndicatorStyle, so 0 is the text color
            // entry and 1 is the size entry.
            switch (attr)
            {
                case 0:
                    // A resource reference is kept as an id. A literal color gives 0 here, falls
                    // back to getColor and switches to plain-color mode.
                    textColor=a.getResourceId(attr,0);
                    if (textColor==0)
                    {
                        textColor=a.getColor(attr,logoBlueColor);
                        textColorMode=0;
                    }

                    break;
                case 1:
                    // The value goes to setTextSize(float), so it is in sp.
                    textSize=a.getFloat(attr,2F);
                    break;


            }
        }
        a.recycle();
    }

    public void setItems(List<ItemData> items)
    {
        // A null or empty list throws NullPointerException.
        if (items==null||items.size()==0)
        {
            throw  new NullPointerException("item count is 0");
        }

        // The selection must be set before the items are added, because addItem compares each code
        // with it.
        this.selectedIndex=items.get(defaultIndex).getCode();

        for (ItemData item:items)
         addItem(item.getCode(),item.getTitleRes(),item.getText(),item.isEnabled());

    }

    private void  addItem(int code,int icoSource,String title,boolean enabled)
    {

        RelativeLayout itemView=(RelativeLayout) LayoutInflater.from(context).inflate(R.layout.custom_indicator_item,null);
        TextView titleView=(TextView)itemView.findViewById(R.id.indicator_item_title);
        titleView.setText(title);

        if (textColorMode==1)
            titleView.setTextColor(getResources().getColorStateList(textColor));
        else
            titleView.setTextColor(textColor);

        titleView.setTextSize(textSize);
        ImageView icon=(ImageView)itemView.findViewById(R.id.indicator_item_ico);
        icon.setImageResource(icoSource);

        TextView un_readView=itemView.findViewById(R.id.indicator_item_un_read);
        un_readView.setVisibility(GONE);
        enabledMap.put(code,enabled);

        LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        params.weight=1;
        addView(itemView,params);
        // The view id is the item code. selectItem, findItemView and the click handler all look
        // items up by it, so codes must be unique among the children.
        itemView.setId(code);

        if (selectedIndex==code)
            itemView.setSelected(true);
        else
            itemView.setSelected(false);

        // The tab is selected first and then the listener is notified. Calling selectItem directly
        // notifies nobody.
        itemView.setOnClickListener(v -> {
            selectItem(itemView.getId());
            if (selectedListener!=null)
                selectedListener.onItemSelected(itemView.getId());
        });
    }

    public   void  selectItem(int code)
    {
        for (int i=0;i<getChildCount();i++)
        {
            View item=getChildAt(i);
            if (item.getId()==code)
                item.setSelected(true);
            else
                item.setSelected(false);
        }
    }

    public  void setItemTitle(int code,String title)
    {
        // Always uses the third child; the code argument is not consulted.
        View tabItem=getChildAt(2);
        TextView nameTv=tabItem.findViewById(R.id.indicator_item_title);
        nameTv.setText(title);
    }

    public   void  setUnreadCount(int code,int count)
    {
        // findItemView returns null for a code that was never added.
        RelativeLayout unreadContainer=findItemView(code);
        TextView unReadTv=unreadContainer.findViewById(R.id.indicator_item_un_read);
        ImageView noNumberDotTv=unreadContainer.findViewById(R.id.indicator_item_unread_no_number);
        // SparseBooleanArray returns false for unknown codes, which hides every badge for them.
        boolean enabled= enabledMap.get(code);
        // Only codes 0 and 2 show a number. For example, 7 shows "7", and 120 shows "···".
        if ((code==0||code==2)&&count!=0&&enabled)
        {
            noNumberDotTv.setVisibility(GONE);
            unReadTv.setVisibility(VISIBLE);
            if (count>99)
            {
                unReadTv.setText("···");
            }
            else
            {
                unReadTv.setText(""+count);
            }

        }
        else
        {
            unReadTv.setVisibility(GONE);
            // other tabs only show a dot without a number
            noNumberDotTv.setVisibility(count==0||!enabled?GONE:VISIBLE);

        }
        // The raw count is stored, so getUnreadCount returns 120 even when the badge shows "···".
        unreadContainer.setTag(R.id.tag_first, count);

    }

    public    int getUnreadCount(int code)
    {
        RelativeLayout tabItem=findItemView(code);
        if (tabItem==null)
            return  0;
        if (tabItem.getTag(R.id.tag_first)==null)
            return 0;
        return  (int)tabItem.getTag(R.id.tag_first);
    }

    private RelativeLayout findItemView(int code)
    {
        for (int i=0;i<getChildCount();i++)
        {
            View tabItem=getChildAt(i);
            // Skips children that are not inflated tab items.
            if (!(tabItem instanceof RelativeLayout))
                continue;
            if (tabItem.getId()==code)
                return  (RelativeLayout)tabItem;

        }
        return  null;
    }

    public  void   setOnSelectedListener(OnSelectedListener listener)
    {
        this.selectedListener=listener;
    }


}
