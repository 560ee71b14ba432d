/*
 * Holds one row of the recent-sessions list: session id, name, title, last message, mute and pin
 * flags, plus a sort time and a sort key. compareTo puts pinned rows first, then orders by
 * MessageHelper.compareUserOrder on sortTime, then by sortKey.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.model.MessageHelper;

public class RecentSessionItem implements Comparable {

	private long sortTime;
	private String sessionId;
	private String title;
	private String name;
	private String sortKey;
	private boolean pinned;
	private boolean muted;
	private String lastMessage;

	public RecentSessionItem(){}
	

	/**
	 * Leaves pinned false and sortKey null. setSortKey has to be called before rows are sorted,
	 * since compareTo can fall back to sortKey.
	 */
	public RecentSessionItem(long sortTime, String sessionId, String name, String title, boolean muted, String lastMessage) {
		this.sortTime = sortTime;
		this.sessionId = sessionId;
		this.title = title;
		this.name = name;
		this.muted = muted;
		this.lastMessage = lastMessage;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	public void setPinned(boolean val) {
		pinned = val;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getSortTime(){
		return sortTime;
	}

	public void setSortKey(String sortKey){ this.sortKey = sortKey; }

	public String getSortKey(){return sortKey;}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	@Override
	public int compareTo(Object o) {
		RecentSessionItem item = (RecentSessionItem) o;

		// Pinned state is checked before time, so time orders rows of equal pinned state.
		if(item.isPinned() && !isPinned()) {
			return 1;
		}

		if(isPinned() && !item.isPinned()) {
			return -1;
		}

		int ret = MessageHelper.compareUserOrder(sortTime, item.getSortTime());
		if(ret != 0 )
			return ret;
		// The last tie-break is plain String order, for example "a" before "b", so rows with equal
		// pin state and sort time still get a fixed order.
		return sortKey.compareTo(item.getSortKey());
	}
	
}
