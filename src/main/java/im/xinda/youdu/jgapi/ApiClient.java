package im.xinda.youdu.jgapi;

/**
 * 客户端设备信息，由Java实现
 */
public abstract class ApiClient {
	/**
	 * 设备ID
	 */
	public abstract String DeviceId();

	/**
	 * 设备类型
	 */
	public abstract int DeviceType();

	/**
	 * 系统版本
	 */
	public abstract String OsVersion();

	/**
	 * 客户端版本
	 */
	public abstract String Version();
}
