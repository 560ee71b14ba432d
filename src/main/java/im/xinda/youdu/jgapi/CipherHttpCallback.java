package im.xinda.youdu.jgapi;

/**
 * Http传输进度回调，由Java实现
 */
public abstract class CipherHttpCallback {
	/**
	 * 传输进度
	 * @param total 总字节数
	 * @param now 已传输字节数
	 * @param avgSpeed 平均速度(MB/s)
	 * @param speed 当前速度(MB/s)
	 */
	public abstract void OnProgress(double total, double now, double avgSpeed, double speed);
}
