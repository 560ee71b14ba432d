/*
 * Wraps a native audio encoder whose single operation, Encode, forwards the raw buffer and sample
 * length through the CppProxy handle and returns native code's int result.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 语音编码类
 */
public abstract class AudioEncoder {
	/**
	  * 编码调用
	 * @param data 未编码原始数据
	 * @param sample_lenght 数据长度
	 */	
	public abstract int Encode(byte[] data,int sample_lenght);

	private static final class CppProxy extends AudioEncoder
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		/**
		 * getAndSet makes release happen once, whether destroy or finalize runs first.
		 */
		public void destroy()
		{
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws java.lang.Throwable
		{
			destroy();
			super.finalize();
		}

		@Override
		public int Encode(byte[] data,int sample_lenght)
		{
			// sample_lenght is passed on as the native len parameter, and the array reference
			// itself goes to native code.
			return native_Encode(this.nativeRef,data,sample_lenght);
		}
		
		private native void nativeDestroy(long nativeRef);
		private native int native_Encode(long _nativeRef,byte[] data, int len);
	}
}
