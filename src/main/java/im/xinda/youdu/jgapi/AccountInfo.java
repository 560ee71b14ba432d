/*
 * Describes a logged-in account as a set of getters and setters for fields such as BUIN, Gid,
 * names, contact details, gender, organisation, token, auth type and server info. The nested
 * CppProxy holds a native handle and forwards each call unchanged to a matching JNI method, so
 * every value read or written lives on the native side, not in Java fields. Instances reach Java
 * through native code, for example as the return value of Api.GetLastAccountInfo. Each releases
 * its native object once, either on destroy or when the garbage collector finalizes it.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用户帐号信息
 * 
 */
public abstract class AccountInfo {
	/**
	 * 返回帐号是否已认证
	 */
	public abstract boolean IsAuthed();
	
	/**
	 * 返回帐号BUIN
	 */
	public abstract int GetBuin();	
		
	/**
	 * 返回最后使用的BUIN
	 */
	public abstract int GetLastBuin();
	
	/**
	 * 返回帐号Gid
	 */
	public abstract long GetGid();
	
	/**
	 * 返回帐号名
	 */	
	public abstract String GetUserName();
	
	/**
	 * 返回帐号手机号
	 */
	public abstract String GetMobile();

	/**
	 * 返回帐号中文名
	 */
	public abstract String GetChsName();

	/**
	 * 返回帐号英文名
	 */
	public abstract String GetEngName();

	/**
	 * 返回帐号固话号码
	 */
	public abstract String GetPhone();
	
	/**
	 * 返回帐号Email
	 */
	public abstract String GetEmail();

	/**
	 * 返回帐号性别
	 */
	public abstract int GetGender();

	/**
	 * 返回帐号组织ID
	 */
	public abstract int GetOrgId();

	/**
	 * 返回身份认证的Token
	 */
	public abstract String GetIdentifyToken();
	
	/**
	  * 返回认证类型
	 */
	public abstract int GetAuthType();

	/**
	  * 返回服务器版本
	 */
	public abstract int GetServerVer();
	
	/**
	  * 返回服务器类型
	 */
	public abstract  String GetServerType(); 

	/**
	 * 设置帐号手机号
	 */
	public abstract void SetMobile(String mobile);

	/**
	 * 设置帐号中文名
	 */
	public abstract void SetChsName(String chsname);

	/**
	 * 设置帐号英文名
	 */
	public abstract void SetEngName(String engName);

	/**
	 * 设置帐号固话号码
	 */
	public abstract void SetPhone(String phone);
	
	/**
	 * 设置帐号Email
	 */
	public abstract void SetEmail(String email);

	/**
	 * 设置帐号性别
	 */
	public abstract void SetGender(int gender);

	
	/**
	 * Java face of a native account object; it stores nothing but the handle and a released flag,
	 * and its private constructor means only this class or native code through JNI can create it.
	 */
	private static final class CppProxy extends AccountInfo
	{
		/**
		 * Opaque handle passed as the first argument of every native call; it is fixed at
		 * construction and never changes.
		 */
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// A zero handle is rejected here, so every forwarding method below can hand the value
			// to native code without checking it again.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// getAndSet returns the old value and stores true atomically, so only the first caller
			// sees false and frees the native object; a destroy followed by finalize, or two
			// threads calling at once, still calls nativeDestroy exactly once.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws java.lang.Throwable
		{
			// Releases the native object when the proxy is collected without an explicit destroy;
			// if destroy already ran, the flag makes this a no-op.
			destroy();
			super.finalize();
		}

		@Override
		public boolean IsAuthed()
		{
			return native_IsAuthed(this.nativeRef);
		}
		@Override
		public int GetBuin()
		{
			return native_GetBuin(this.nativeRef);
		}
		@Override
		public int GetLastBuin()
		{
			return native_GetLastBuin(this.nativeRef);
		}
		@Override
		public long GetGid()
		{
			return native_GetGid(this.nativeRef);
		}
		@Override
		public String GetUserName()
		{
			return native_GetUserName(this.nativeRef);
		}
		@Override
		public String GetMobile()
		{
			return native_GetMobile(this.nativeRef);
		}
		@Override
		public String GetChsName()
		{
			return native_GetChsName(this.nativeRef);
		}
		@Override
		public String GetEngName()
		{
			return native_GetEngName(this.nativeRef);
		}
		@Override
		public String GetPhone()
		{
			return native_GetPhone(this.nativeRef);
		}
		@Override
		public String GetEmail()
		{
			return native_GetEmail(this.nativeRef);
		}
		@Override
		public int GetGender()
		{
			return native_GetGender(this.nativeRef);
		}
		@Override
		public int GetOrgId()
		{
			return native_GetOrgId(this.nativeRef);
		}
		@Override
		public String GetIdentifyToken()
		{
			return native_GetIdentifyToken(this.nativeRef);
		}
		@Override
		public int GetAuthType()
		{
			return native_GetAuthType(this.nativeRef);
		}
		@Override
		public int GetServerVer()
		{
			return native_GetServerVer(this.nativeRef);
		}
		@Override
		public String GetServerType()
		{
			return native_GetServerType(this.nativeRef);
		}
		@Override
		public void SetMobile(String mobile)
		{
			native_SetMobile(this.nativeRef,mobile);
		}
		@Override
		public void SetChsName(String name)
		{
			native_SetChsName(this.nativeRef,name);
		}
		@Override
		public void SetEngName(String name)
		{
			native_SetEngName(this.nativeRef,name);
		}
		@Override
		public void SetPhone(String phone)
		{
			native_SetPhone(this.nativeRef,phone);
		}
		@Override
		public void SetEmail(String mail)
		{
			native_SetEmail(this.nativeRef,mail);
		}
		@Override
		public void SetGender(int gender)
		{
			native_SetGender(this.nativeRef,gender);
		}

		/**
		 * JNI binds these declarations by class and method name, so renaming one or moving
		 * CppProxy breaks the link and the call throws UnsatisfiedLinkError.
		 */
		private native void nativeDestroy(long nativeRef);

		private native boolean native_IsAuthed(long _nativeRef);
		private native int native_GetBuin(long _nativeRef);
		private native int native_GetLastBuin(long _nativeRef);
		private native long native_GetGid(long _nativeRef);
		private native String native_GetUserName(long _nativeRef);
		private native String native_GetMobile(long _nativeRef);
		private native String native_GetChsName(long _nativeRef);
		private native String native_GetEngName(long _nativeRef);
		private native String native_GetPhone(long _nativeRef);
		private native String native_GetEmail(long _nativeRef);
		private native int native_GetGender(long _nativeRef);
		private native int native_GetOrgId(long _nativeRef);
		private native String native_GetIdentifyToken(long _nativeRef);
		private native int native_GetAuthType(long _nativeRef);
		private native int native_GetServerVer(long _nativeRef);
		private native String native_GetServerType(long _nativeRef);
		private native void native_SetMobile(long _nativeRef,String mobile);
		private native void native_SetChsName(long _nativeRef,String name);
		private native void native_SetEngName(long _nativeRef,String name);
		private native void native_SetPhone(long _nativeRef,String phone);
		private native void native_SetEmail(long _nativeRef,String mail);
		private native void native_SetGender(long _nativeRef,int gender);
	}
}
