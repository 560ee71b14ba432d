/*
 * Describes a named task of a given size, with its id passed to Task and a Boolean callback. The
 * setters return this so calls can be chained.
 */
package im.xinda.youdu.datastructure.task;

import im.xinda.youdu.utils.Callback;

public class TaskItem extends Task {

	private String name;
	private long size;
	private Callback<Boolean> callback;

	public TaskItem(String id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public TaskItem setName(String name) {
		this.name = name;
		return this;
	}

	public long getSize() {
		return size;
	}

	public TaskItem setSize(long size) {
		this.size = size;
		return this;
	}

	public TaskItem setCallback(Callback<Boolean> callback) {
		this.callback = callback;
		return this;
	}

	public Callback<Boolean> getCallback() {
		return callback;
	}
}
