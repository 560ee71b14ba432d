/*
 * Describes a task over one key and a start-to-end span, with an end of -1 meaning the span is
 * open. The group key is the key, and covers decides whether another range is already included in
 * this one.
 */
package im.xinda.youdu.datastructure.task;

import java.util.UUID;

public class KeyRange extends Task {
	private String key;
	private long end;
	private long start;
	private long sequence;

	public long getSequence() {
		return sequence;
	}

	public KeyRange setSequence(long sequence) {
		this.sequence = sequence;
		return this;
	}

	public String getKey() {
		return key;
	}

	public KeyRange setKey(String key) {
		this.key = key;
		return this;
	}

	public KeyRange() {
		// Each range gets a fresh random id, so no two ranges share an id, even when their key and
		// bounds match.
		super(UUID.randomUUID().toString());
		end = -1;
	}

	public long getEnd() {
		return end;
	}

	public KeyRange setEnd(long end) {
		this.end = end;
		return this;
	}

	public long getStart() {
		return start;
	}

	public KeyRange setStart(long start) {
		this.start = start;
		return this;
	}

	@Override
	public String getGroupKey() {
		return key;
	}

	// An end of -1 marks an open range; only ranges of the same kind and key are compared.
	@Override
	public boolean covers(Task item) {
		if (item instanceof KeyRange) {
			KeyRange keyRange = (KeyRange) item;
			if (keyRange.getKey().equals(key)) {
				// Two open ranges: this start 10 covers start 20 but not start 10 itself. Two
				// closed ranges: [5,15] covers [7,15]. An open range never covers a closed one,
				// and a closed range never covers an open one.
				if (end == -1 && keyRange.getEnd() == -1) {
					if (keyRange.getStart() > start)
						return true;
				} else if (end != -1 && keyRange.getEnd() != -1) {
					if (keyRange.getStart() >= start && keyRange.getEnd() <= end)
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// The end is printed before the start.
		return key + "[" + end + "," + start + "]";
	}
}
