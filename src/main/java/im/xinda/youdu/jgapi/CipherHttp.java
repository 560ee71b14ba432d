/*
 * Wraps a native HTTP client that sends string data and files by POST, downloads files, and offers
 * request IDs, cancelling and a callback. Instance methods forward through the nested CppProxy
 * handle and return HttpResp objects built in native code; Api.CreateCipherHttp and
 * CreateCipherHttpIgnoreAuthed return such instances. The static native helpers for file
 * encryption, decryption, zipping and file IDs need no instance and act on the paths, bytes and
 * keys passed to them.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 加密Http对象，使用HTTP POST请求
 */
public abstract class CipherHttp {
	/**
	 * POST一个字符串数据
	 */
	public abstract HttpResp Post(String data);

	/**
	 * POST文件，关联到会话
	 */
	public abstract HttpResp PostSessionFile(String name, String data,String type ,String path, String tag);
	
	/**
	 * POST文件
	 */
	public abstract HttpResp PostFile(String name, String data,String type , String tag);
	
	/**
	 * POST视频文件
	 */
	public abstract HttpResp PostVideo(String name, String data,String type ,String path, String tag);

	/**
	 * 下载文件
	 */
	public abstract HttpResp DownFile(String name,String tag, String data);

	/**
	 * 设置回调对象
	 */
	public abstract void SetCallback(CipherHttpCallback cb);

	/**
	 * 取消请求
	 */
	public abstract void Cancel();

	/**
	 * 获取请求ID
	 */
	public abstract String RequestId();

	/**
	 * POST一个字符串数据，带RequestId
	 */
	public abstract HttpResp PostWithReqId(String data,String id);

	/**
	 * POST一个字符串数据，带RequestId，忽略缓存
	 */
	public abstract HttpResp PostWithReqIdIgnoreCache(String data,String id);
	
	/**
	 * 生成随机字符串
	 */
	public abstract String RandomSequence();
	
	
	/**
	  * 加密文件
	 * @param src 源文件地址
	 * @param dst 加密文件地址
	 * @param key 密钥
	 */
	public static native boolean EncryptFile(String src,String dst,String key);
	
	/**
	  *  解密文件
	 * @param src 加密的文件地址
	 * @param dst 解密文件地址 
	 * @param key 密钥
	 */
	public static native boolean DecryptFile(String src,String dst,String key);
	
	/**
	  *  解密文件并返回二进制值
	 * @param src 加密的文件地址 
	 * @param key 密钥
	 */
	public static native byte[] DecryptFileToBinary(String src,String key);
	
	/**
	  * 获取加密密钥
	 */
	public static native String EncryptKey();
	
	/**
	  * 获取文件ID
	 * @param src 文件地址
	 */
	public static native String FileId(String src);
	/**
	 * Same String result type as FileId, but takes the file's bytes in memory instead of a path.
	 */
	public static native String FileIdFromBinary(byte[] data);
	
	/**
	  * 压缩并加密文件
	 * @param file1 文件地址1
	 * @param file2 文件地址2
	 * @param key 密钥
	 */
	public static native boolean ZipAndEncryptFile(String file1,String file2,String key);
	
	/**
	  * 压缩并加密文本
	 * @param src 文本
	 * @param key 密钥 
	 * @return aes加密并且base64
	 */
	public static native String ZipAesBase64(String src,String key);	

	/**
	  * 解密并解压文件
	 * @param src 源文件地址
	 * @param dst 目标文件地址
	 * @param key 密钥
	 */
	public static native boolean DecryptAndUnzipFile(String src,String dst,String key);	
	
	/**
	 * Holds only the native handle and a release flag; its private constructor leaves creation to
	 * this class or to native code through JNI.
	 */
	private static final class CppProxy extends CipherHttp
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// A zero handle fails here, so the forwarding methods never pass zero to native code.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// Only the first of destroy or finalize sees false from getAndSet and frees the native
			// client; later calls do nothing.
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
			return native_Post(this.nativeRef,data);
		}
		@Override
		public HttpResp PostFile(String name,String data,String type ,String tag)
		{
			return native_PostFile(this.nativeRef,name,data,type,tag); 
		}
		
		/**
		 * The fourth argument, declared path on CipherHttp, is forwarded by position as sessionid;
		 * PostVideo below does the same.
		 */
		@Override
		public HttpResp PostSessionFile(String name,String data,String type ,String sessionid, String tag)
		{
			return native_PostSessionFile(this.nativeRef,name,data,type,sessionid,tag); 
		}

		@Override
		public HttpResp PostVideo(String name,String data,String type ,String sessionid, String tag)
		{
			return native_PostVideo(this.nativeRef,name,data,type,sessionid,tag); 
		}

		/**
		 * Argument order is name, tag, data, unlike PostFile's name, data, type, tag, so callers
		 * must follow this order.
		 */
		@Override
		public HttpResp DownFile(String name,String tag,String data)
		{
			return native_DownFile(this.nativeRef,name,tag,data);
		}		
		
		/**
		 * The callback object goes to native code by reference; nothing in Java keeps it.
		 */
		@Override
		public void SetCallback(CipherHttpCallback cb)
		{
			native_SetCallback(this.nativeRef,cb);
		}
		
		@Override
		public HttpResp PostWithReqId(String data,String id)
		{
			// PostWithReqIdIgnoreCache below takes the same two arguments and differs only in the
			// native method it calls.
			return native_PostWithReqId(this.nativeRef,data,id);
		}

		@Override
		public HttpResp PostWithReqIdIgnoreCache(String data,String id)
		{
			return native_PostWithReqIdIgnoreCache(this.nativeRef,data,id);
		}
		
		@Override
		public void Cancel()
		{
			native_Cancel(this.nativeRef);
		}

		@Override
		public String RequestId()
		{
			return native_RequestId(this.nativeRef);
		}
		
		@Override
		public String RandomSequence()
		{
			return native_RandomSequence(this.nativeRef);
		}
		
		/**
		 * JNI binds these by name within CipherHttp$CppProxy, so a rename on either side makes the
		 * call throw UnsatisfiedLinkError.
		 */
		private native void nativeDestroy(long nativeRef);

		private native HttpResp native_Post(long _nativeRef,String data);
		private native HttpResp native_PostFile(long _nativeRef,String name,String data,String type ,String tag);
		private native HttpResp native_PostSessionFile(long _nativeRef,String name,String data,String type ,String sessionid, String tag);
		private native HttpResp native_PostVideo(long _nativeRef,String name,String data,String type ,String sessionid, String tag);
		private native HttpResp native_DownFile(long _nativeRef,String name,String tag,String data);
		
		private native void native_SetCallback(long _nativeRef,CipherHttpCallback cb);
		private native HttpResp native_PostWithReqId(long _nativeRef,String data,String id);
		private native HttpResp native_PostWithReqIdIgnoreCache(long _nativeRef,String data,String id);
		private native void native_Cancel(long _nativeRef);
		private native String native_RequestId(long _nativeRef);
		private native String native_RandomSequence(long _nativeRef);
	}
}
