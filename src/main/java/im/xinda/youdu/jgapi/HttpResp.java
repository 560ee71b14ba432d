/*
 * HttpResp is an abstract view of one HTTP request's result. The nested CppProxy implements it by
 * passing a native handle to a native method for every accessor. A caller checks ErrorCode and
 * CUrlCode, then the HTTP status, and for JSON bodies the status code inside the body. The native
 * object stays alive until destroy() runs, either called directly or from finalize.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Http请求结果
 */
public abstract class HttpResp {
	/**
	 * 返回响应内容
	 */
	public abstract String Body();

	/**
	 * 返回错误码，0表示成功
	 */
	public abstract int ErrorCode();

	/**
	 * 返回错误信息
	 */
	public abstract String ErrorMessage();

	/**
	 * 返回传输层错误码，0表示成功
	 */
	public abstract int CUrlCode();

	/**
	 * 返回HTTP状态码
	 */
	public abstract int StatusCode();

	/**
	 * HTTP状态码是否为200
	 */
	public abstract boolean IsHttpOk();

	/**
	 * 响应内容是否为JSON
	 */
	public abstract boolean IsJsonResponse();

	/**
	 * JSON中的状态码是否为0
	 */
	public abstract boolean IsJsonStatusCodeOk();

	/**
	 * 返回JSON中的状态码
	 */
	public abstract int JsonStatusCode();

	/**
	 * 返回指定的响应头
	 */
	public abstract String HeaderForKey(String key);

	/**
	 * Each accessor passes nativeRef to its native_ counterpart, so the handle has to stay valid
	 * until destroy runs.
	 */
	private static final class CppProxy extends HttpResp
	{
		/**
		 * Handle of the native object. It is never 0, because the constructor rejects 0.
		 */
		private final long nativeRef;
		/**
		 * Guards destroy so the native object is freed at most once, even if an explicit destroy
		 * and finalize run on different threads.
		 */
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// A zero handle fails at construction instead of at the first native call.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// getAndSet returns the old flag, so only the first caller sees false and frees the
			// object. A later call, such as finalize after an explicit destroy, does nothing.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		/**
		 * Frees the native object when the garbage collector reclaims a proxy that was never
		 * destroyed.
		 */
		protected void finalize() throws java.lang.Throwable
		{
			destroy();
			super.finalize();
		}

		@Override
		public String Body()
		{
			return native_Body(this.nativeRef);
		}
		@Override
		public int ErrorCode()
		{
			return native_ErrorCode(this.nativeRef);
		}
		@Override
		public String ErrorMessage()
		{
			return native_ErrorMessage(this.nativeRef);
		}
		@Override
		public int CUrlCode()
		{
			return native_CUrlCode(this.nativeRef);
		}
		@Override
		public int StatusCode()
		{
			return native_StatusCode(this.nativeRef);
		}
		@Override
		public boolean IsHttpOk()
		{
			return native_IsHttpOk(this.nativeRef);
		}
		@Override
		public boolean IsJsonResponse()
		{
			return native_IsJsonResponse(this.nativeRef);
		}
		@Override
		public boolean IsJsonStatusCodeOk()
		{
			return native_IsJsonStatusCodeOk(this.nativeRef);
		}
		@Override
		public int JsonStatusCode()
		{
			return native_JsonStatusCode(this.nativeRef);
		}
		@Override
		public String HeaderForKey(String key)
		{
			return native_HeaderForKey(this.nativeRef, key);
		}

		private native void nativeDestroy(long nativeRef);
		private native String native_Body(long _nativeRef);
		private native int native_ErrorCode(long _nativeRef);
		private native String native_ErrorMessage(long _nativeRef);
		private native int native_CUrlCode(long _nativeRef);
		private native int native_StatusCode(long _nativeRef);
		private native boolean native_IsHttpOk(long _nativeRef);
		private native boolean native_IsJsonResponse(long _nativeRef);
		private native boolean native_IsJsonStatusCodeOk(long _nativeRef);
		private native int native_JsonStatusCode(long _nativeRef);
		private native String native_HeaderForKey(long _nativeRef, String key);
	}
}
