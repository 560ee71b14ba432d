/*
 * Callback receiving a chosen item as a string: title or index.
 */
package im.xinda.youdu.ui.adapter;

/**
 * item选中接口
 */
public interface OnItemSelectedListener {
	
	public void onItemSelected(String index);
}
