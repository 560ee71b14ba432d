/*
 * Wraps a native audio decoder: IsHeaderValid and Decode forward through the CppProxy handle, and
 * Decode returns the byte array native code produces for the given length.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 语音解码类
 */
public abstract class AudioDecoder {
	/**
	  * 判断头部信息是否有效
	 */	
	public abstract boolean IsHeaderValid();
	
	/**
	  * 解码调用
	 * @param len 数据长度
	 * @return 解码后的数据
	 */	
	public abstract byte[] Decode(int len);

	private static final class CppProxy extends AudioDecoder
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		/**
		 * The atomic flag lets only the first of destroy or finalize free the native decoder.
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
		public boolean IsHeaderValid()
		{
			return native_IsHeaderValid(this.nativeRef);
		}

		@Override
		public byte[] Decode(int len)
		{
			return native_Decode(this.nativeRef,len);
		}
		
		/**
		 * Bound by JNI name within AudioDecoder$CppProxy; renaming breaks the native link.
		 */
		private native void nativeDestroy(long nativeRef);
		private native boolean native_IsHeaderValid(long _nativeRef);
		private native byte[] native_Decode(long _nativeRef,int len);		
	}
}
