package im.xinda.youdu.jgapi;

/**
 * 平台API，由Java实现，传给CreateApi
 */
public abstract class PlatformApi {
	/**
	 * 返回客户端设备信息
	 */
	public abstract ApiClient GetApiClient();
}
