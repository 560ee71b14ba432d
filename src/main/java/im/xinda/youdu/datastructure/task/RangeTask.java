package im.xinda.youdu.datastructure.task;

/**
 * A request over a KeyRange; call() answers whether the range was handled.
 */
public abstract class RangeTask extends TaskRequest<Boolean> {

	public RangeTask(Task request) {
		super(request);
	}

	public Task getRequest() {
		return getTask();
	}
}
