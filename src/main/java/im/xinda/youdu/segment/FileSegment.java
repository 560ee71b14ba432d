/*
 * Holds a file message segment's id, name, local path and size; subclasses reuse these fields
 * under their own content type.
 */
package im.xinda.youdu.segment;

/**
 * A message segment that refers to a stored file by its id.
 */
public class FileSegment extends MsgSegmentBase {
	private String id;
	private String name;
	private String filePath;
	private long size;

	public FileSegment() {
		this(ContentType.FILE);
	}

	/**
	 * Subclasses pass their own ContentType here, while the public constructor fixes FILE; until
	 * set, the strings stay null and size 0.
	 */
	protected FileSegment(ContentType type) {
		super(type);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
