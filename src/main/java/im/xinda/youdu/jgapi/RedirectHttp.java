/*
 * RedirectHttp is an abstract request object that sends to a redirected service address and
 * returns every result as an HttpResp. For a multipart upload, callers add parts with
 * AddMultiTextPart and AddMultiFilePart, then PostFile sends the collected parts. Post sends a
 * plain string. DownFile saves a file to a local path and reports progress through an optional
 * callback. CppProxy implements all of this by forwarding to a native object through a handle.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 重定位Http对象，请求转发到辅助服务(feedback/upgrade/statisc/helper)或完整地址
 */
public abstract class RedirectHttp {
	/**
	 * POST一个字符串数据
	 */
	public abstract HttpResp Post(String data);

	/**
	 * 以multipart方式POST已添加的各部分
	 */
	public abstract HttpResp PostFile(String data);

	/**
	 * 下载文件
	 * @param name 文件ID
	 * @param path 本地保存地址
	 * @param cb 进度回调，可为null
	 */
	public abstract HttpResp DownFile(String name, String path, CipherHttpCallback cb);

	/**
	 * 添加multipart文本部分
	 */
	public abstract void AddMultiTextPart(String key, String value);

	/**
	 * 添加multipart文件部分
	 */
	public abstract void AddMultiFilePart(String key, String path);

	/**
	 * 获取请求ID
	 */
	public abstract String RequestId();

	/**
	 * Each method hands nativeRef and its arguments to the matching native method; the HttpResp
	 * objects it returns come from the native side.
	 */
	private static final class CppProxy extends RedirectHttp
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// A zero handle is rejected at construction rather than at first use.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// Only the first destroy frees the native object, whether it comes from a direct call
			// or from finalize. getAndSet makes the check and the set one atomic step.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws java.lang.Throwable
		{
			destroy();
			super.finalize();
		}

		@Override
		public HttpResp Post(String data)
		{
			return native_Post(this.nativeRef, data);
		}
		@Override
		public HttpResp PostFile(String data)
		{
			return native_PostFile(this.nativeRef, data);
		}
		@Override
		public HttpResp DownFile(String name, String path, CipherHttpCallback cb)
		{
			// cb may be null, as the abstract method allows, and is passed to native code
			// unchanged.
			return native_DownFile(this.nativeRef, name, path, cb);
		}
		@Override
		public void AddMultiTextPart(String key, String value)
		{
			native_AddMultiTextPart(this.nativeRef, key, value);
		}
		@Override
		public void AddMultiFilePart(String key, String path)
		{
			native_AddMultiFilePart(this.nativeRef, key, path);
		}
		@Override
		public String RequestId()
		{
			return native_RequestId(this.nativeRef);
		}

		private native void nativeDestroy(long nativeRef);
		private native HttpResp native_Post(long _nativeRef, String data);
		private native HttpResp native_PostFile(long _nativeRef, String data);
		private native HttpResp native_DownFile(long _nativeRef, String name, String path, CipherHttpCallback cb);
		private native void native_AddMultiTextPart(long _nativeRef, String key, String value);
		private native void native_AddMultiFilePart(long _nativeRef, String key, String path);
		private native String native_RequestId(long _nativeRef);
	}
}
