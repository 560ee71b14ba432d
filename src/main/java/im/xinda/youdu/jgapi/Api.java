/*
 * Entry point to the native instant-messaging engine: the static native CreateApi takes a
 * PlatformApi and an ApiCallback and returns an Api, whose nested CppProxy forwards every instance
 * call to a JNI method along with its native handle. Request methods such as LoginWithUserName,
 * RequestLoginSmsCode or FetchServerInfo return nothing here; ApiCallback declares the matching
 * result methods, such as OnLoginSucc and OnLoginFailed. Factory methods hand back further
 * native-backed objects (RedirectHttp, CipherHttp, AccountInfo, AudioEncoder and AudioDecoder),
 * each with its own handle and release. The static SetCloudDnsAddress needs no instance.
 */
package im.xinda.youdu.jgapi;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 即时通讯模块Api
 * 功能包括用户状态、消息推送、状态订阅、语音编/解码、http支持等
 * Api对象由CreateApi生成
 */
public abstract class Api {
	/**
	 * 创建Api对象
	 * @param compat 平台API对象
	 * @param cb 回调对象
	 */
	public static native Api CreateApi(PlatformApi compat,ApiCallback cb);
	
	/**
	 * 创建重定位Http对象
	 * @param url HTTP接口名
	 * @param key 密钥
	 */
	public abstract RedirectHttp CreateRedirectHttp(String url,String key);
	
	/**
	 * 创建重定位Http对象，使用完整地址
	 * @param url HTTP接口全地址
	 */
	public abstract RedirectHttp CreateRedirectHttpWithFullUrl(String url);

	/**
	 * 创建加密Http对象
	 * @param key 密钥
	 */
	public abstract CipherHttp CreateCipherHttp(String key);

	/**
	 * 创建加密Http对象，忽略认证状态
	 * @param key 密钥
	 */
	public abstract CipherHttp CreateCipherHttpIgnoreAuthed(String key);
	
	/**
	 * 重登录
	 */
	public abstract void Relogin();
	
	/**
	 * 查询连接状态
	 */
	public abstract int ConnectState();
	
	/**
	 * 注销登录
	 */
	public abstract void Logout();

	/**
	 * 断开连接并停止重登录
	 */
	public abstract void DisconnectAndStopRelogin();
	
	/**
	 * 上报收到keep alive的alarm
	 */
	public abstract void OnReceiveKeepAliveAlarm();
	
	/**
	 * 设置APP前后台状态
	 */
	public abstract void SetAppOnForeground(boolean onForeground);

	/**
	 * 设置网络是否可用
	 */
	public abstract void SetNetworkAvailable(boolean available,boolean isWifi);
	
	/**
	 * 获取最后登录帐号的信息
	 */
	public abstract AccountInfo GetLastAccountInfo();
	
	/**
	 * 订阅指定用户的状态变化信息
	 */
	public abstract void FollowUserState(ArrayList<Long> buin);
	
	/**
	 * 订阅客户端指定用户的状态变化信息
	 */
	public abstract void FollowRcaUserState(ArrayList<Long> buin);
	
	/**
	 * 取消订阅指定用户的状态变化信息
	 */
	public abstract void UnfollowUserState(ArrayList<Long> buin);
	
	/**
	 * 取消订阅客户端指定用户的状态变化信息
	 */
	public abstract void UnfollowRcaUserState(ArrayList<Long> buin);
	
	/**
	 * 设置本人的当前状态
	 */
	public abstract void SetMyState(int state);
	
	/**
	 * 使用帐号名登录
	 * @param user 用户帐号名
	 * @param type 用户登录凭证类型
	 * @param pass 用户登录凭证
	 */
	public abstract void LoginWithUserName(String user,int type,String pass);
	
	
	/**
	 * 请求再次发送短信验证码
	 */
	public abstract void RequestExtraSmsCode();
	
	/**
	 * 使用短信验证码继续帐号登录
	 */
	public abstract void ProceedAccountLoginWithSmsCode(String smsCode);	
	
	/**
	 * 获取企业号列表
	 */
	public abstract void FetchEnterpriseInfo(String orgCode);

	/**
	 * 请求登录短信验证码
	 */
	public abstract void RequestLoginSmsCode(String phone,int purpose);
	
	/**
	 * 使用短信验证码继续手机号登录
	 */
	public abstract void ProceedMobileLoginWithSmsCode(String smsCode);	
	
	/**
	 * 设置帐号是否已认证
	 */
	public abstract void SetAccountIsAuth(boolean isAuth);	
	
	/**
	 * 验证短信验证码
	 */
	public abstract void VerifySmsCode(String smsCode);	
	
	/**
	 * 使用帐号继续手机号登录
	 */
	public abstract void ProceedMobileLoginWithAccount(String network,String mobile);	
	
	/**
	 * 继续手机绑定登录
	 */
	public abstract void ProceedMobileBindingLogin();		
	
	/**
	 * 获取登录信息
	 */
	public abstract void FetchServerInfo(String name);
	
	/**
	 * 反向登录
	 * @param account 用来登录的帐号名
	 * @param buin 另一账号的BUIN
	 */
	public abstract void ReverseLogin(String account,int buin);
	
	/**
	 * 重置最后登录帐号
	 */
	public abstract void ResetLastAccount(boolean isSwitch);

	/**
	 * 设置统计上报结果
	 */	
	public abstract void  SetStatisReportResult(boolean success);
	
	/**
	 * 保存账户信息
	 */	
	public abstract void SaveAccountInfo();
	
	/**
	  * 检查签名
	 * @param str 字符串
	 * @param opt 检查类型
	 */
	public abstract boolean CheckSignature(String str,String opt);
	
	/**
	 * 创建语音编码器
	 * @param type 语音格式类型
	 */
	public abstract AudioEncoder CreateAudioEncoder(String type);
	
	/**
	 * 创建语音解码器
	 * @param type 语音格式类型
	 */
	public abstract AudioDecoder CreateAudioDecoder(String type);
	
	/**
	 * 获取完整Url
	 * @param postfix 路径
	 * @param isSSO 是否SSO
	 */
	public abstract String GetFullUrl(String postfix,boolean isSSO);

	/**
	 * 获取服务器地址
	 * @param app 请求模块名
	 */
	public abstract String GetServerAddr(String app);

	
	/**
	 * 获取HTTP token
	 */
	public abstract String GetHttpToken();
	
	/**
	 * 检测HTTP token是否有效
	 */
	public abstract boolean IsHttpTokenValid();
	
	
	/**
	 * Implements Api purely by forwarding; it keeps no session state in Java, so connection, login
	 * and account data all live on the native side behind the handle.
	 */
	private static final class CppProxy extends Api
	{
		/**
		 * Handle to the native Api object, sent as the first argument of every native call and
		 * fixed for the proxy's lifetime.
		 */
		private final long nativeRef;
		/**
		 * Starts false and flips to true once; it guards nativeDestroy against running twice.
		 */
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// Rejecting zero here means no forwarding method has to check the handle before
			// passing it on.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}
		
		/**
		 * Api declares no destroy, so code holding an Api reference cannot call this directly;
		 * here it runs from finalize. The atomic getAndSet lets only the first call reach
		 * nativeDestroy, even if several threads or a later finalize call it.
		 */
		public void destroy()
		{
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		
		protected void finalize() throws java.lang.Throwable
		{
			// Frees the native engine when this proxy is garbage-collected, then defers to
			// Object.finalize.
			destroy();
			super.finalize();
		}

		/**
		 * Creating a RedirectHttp or CipherHttp goes wholly through native code, which builds the
		 * Java proxy for the new object; the url and key strings are passed on as they are.
		 */
		@Override
		public RedirectHttp CreateRedirectHttp(String url,String key)
		{
			return native_CreateRedirectHttp(this.nativeRef,url,key);
		}
		@Override
		public CipherHttp CreateCipherHttp(String key)
		{
			return native_CreateCipherHttp(this.nativeRef,key);
		}
		@Override
		public CipherHttp CreateCipherHttpIgnoreAuthed(String key)
		{
			return native_CreateCipherHttpIgnoreAuthed(this.nativeRef,key);
		}
		@Override
		public RedirectHttp CreateRedirectHttpWithFullUrl(String url)
		{
			return native_CreateRedirectHttpWithFullUrl(this.nativeRef,url);
		}
		@Override
		public void Logout()
		{			
			native_Logout(this.nativeRef);
		}
		
		/**
		 * Returns the native connection state as a raw int whose values are defined on the native
		 * side; ApiCallback.OnConnectStateChanged takes no arguments, so this method is the way
		 * provided here to read the state after that notification.
		 */
		@Override
		public int ConnectState()
		{			
			return native_ConnectState(this.nativeRef);
		}
		
		/**
		 * The list of BUIN values is passed as the ArrayList reference itself, so native code
		 * reads its Long elements through JNI; the follow, unfollow and Rca variants below work
		 * the same way.
		 */
		@Override
		public void FollowUserState(ArrayList<Long> buin)
		{
			native_FollowUserState(this.nativeRef,buin);
		}
		
		@Override
		public void FollowRcaUserState(ArrayList<Long> buin)
		{
			native_FollowRcaUserState(this.nativeRef,buin);
		}	
		
		@Override
		public void UnfollowUserState(ArrayList<Long> buin)
		{
			native_UnfollowUserState(this.nativeRef,buin);
		}
		
		@Override
		public void UnfollowRcaUserState(ArrayList<Long> buin)
		{
			native_UnfollowRcaUserState(this.nativeRef,buin);
		}
		
		@Override
		public void SetMyState(int state)
		{
			native_SetMyState(this.nativeRef,state);
		}	
		
		/**
		 * Returns whatever AccountInfo native code builds; when it is a CppProxy, that object has
		 * its own handle and release flag and is freed separately from this Api.
		 */
		@Override
		public AccountInfo GetLastAccountInfo()
		{			
			return native_GetLastAccountInfo(this.nativeRef);
		}
	
		@Override
		public void Relogin()
		{			
			native_Relogin(this.nativeRef);
		}
		
		@Override
		public void DisconnectAndStopRelogin()
		{			
			native_DisconnectAndStopRelogin(this.nativeRef);
		}
		
		@Override
		public boolean IsHttpTokenValid()
		{
			return native_IsHttpTokenValid(this.nativeRef);
		}

		/**
		 * Both flags go to native code in one call, so network availability and Wi-Fi state always
		 * arrive together.
		 */
		@Override
		public void SetNetworkAvailable(boolean available, boolean isWifi)
		{
			native_SetNetworkAvailable(this.nativeRef,available,isWifi);
		}
		
		@Override
		public void SetAppOnForeground(boolean onForeground)
		{			
			native_SetAppOnForeground(this.nativeRef,onForeground);
		}		
		
		@Override
		public void LoginWithUserName(String user, int type, String pass)
		{
			native_LoginWithUserName(this.nativeRef, user, type, pass);
		}
	
		@Override
		public void RequestExtraSmsCode()
		{
			native_RequestExtraSmsCode(this.nativeRef);
		}
	
		@Override
		public void ProceedAccountLoginWithSmsCode(String smsCode)
		{
			native_ProceedAccountLoginWithSmsCode(this.nativeRef, smsCode);
		}
		
		@Override
		public void FetchEnterpriseInfo(String orgCode)
		{
			native_FetchEnterpriseInfo(this.nativeRef, orgCode);
		}	
		
		@Override
		public void RequestLoginSmsCode(String phone,int purpose)
		{
			native_RequestLoginSmsCode(this.nativeRef, phone, purpose);
		}
		
		@Override
		public void ProceedMobileLoginWithSmsCode(String smsCode)
		{
			native_ProceedMobileLoginWithSmsCode(this.nativeRef, smsCode);
		}	
			
		@Override
		public void VerifySmsCode(String smsCode)
		{
			native_VerifySmsCode(this.nativeRef, smsCode);
		}	
		
		/**
		 * Arguments are forwarded by position, so the names un and pwd here and network and mobile
		 * in the abstract declaration refer to the same two values; the order is what native code
		 * receives.
		 */
		@Override
		public void ProceedMobileLoginWithAccount(String un,String pwd)
		{
			native_ProceedMobileLoginWithAccount(this.nativeRef, un,pwd);
		}	

		@Override
		public void FetchServerInfo(String account)
		{
			native_FetchServerInfo(this.nativeRef, account);
		}
		
		@Override
		public void ReverseLogin(String account, int buin)
		{
			native_ReverseLogin(this.nativeRef, account, buin);
		}
	
		/**
		 * Same positional forwarding: the flag declared as isSwitch on Api arrives here as
		 * sameMenu and reaches native code unchanged.
		 */
		@Override
		public void ResetLastAccount(boolean sameMenu)
		{
			native_ResetLastAccount(this.nativeRef, sameMenu);
		}
	
		@Override
		public void  SetStatisReportResult(boolean success)
		{
			native_SetStatisReportResult(this.nativeRef, success);
		}
		
		/**
		 * The format string chooses the codec on the native side; the returned encoder or decoder
		 * is a separate native-backed object with its own release.
		 */
		@Override
		public AudioEncoder CreateAudioEncoder(String ctype)
		{			
			return native_CreateAudioEncoder(this.nativeRef,ctype);
		}
		
		@Override
		public AudioDecoder CreateAudioDecoder(String ctype)
		{			
			return native_CreateAudioDecoder(this.nativeRef,ctype);
		}
		
		
		/**
		 * The URL is built by native code from the postfix and the isSSO flag; nothing is joined
		 * or checked in Java.
		 */
		@Override
		public String GetFullUrl(String postfix,boolean isSSO)
		{			
			return native_GetFullUrl(this.nativeRef,postfix,isSSO);
		}
		
		@Override
		public String GetHttpToken()
		{			
			return native_GetHttpToken(this.nativeRef);
		}
		
		/**
		 * Both strings go to native code, which alone decides the boolean result; no check is done
		 * in Java.
		 */
		@Override
		public boolean CheckSignature(String str, String opt)
		{
			return native_CheckSignature(this.nativeRef, str, opt);
		}
		
		@Override
		public String GetServerAddr(String app)
		{
			return native_GetServerAddr(this.nativeRef, app);
		}			
		
		@Override
		public void SaveAccountInfo()
		{			
			native_SaveAccountInfo(this.nativeRef);
		}

		@Override
		public void SetAccountIsAuth(boolean isAuth)
		{
			native_SetAccountIsAuth(this.nativeRef,isAuth);
		}		
		
		@Override
		public void OnReceiveKeepAliveAlarm()
		{
			native_OnReceiveKeepAliveAlarm(this.nativeRef);
		}	
		
		@Override
		public void ProceedMobileBindingLogin()
		{
			native_ProceedMobileBindingLogin(this.nativeRef);
		}	
		
		/**
		 * JNI resolves each of these by its name within Api$CppProxy, so renaming a declaration or
		 * the class without changing the native library makes the call throw UnsatisfiedLinkError.
		 */
		private native void nativeDestroy(long nativeRef);

		private native RedirectHttp native_CreateRedirectHttp(long _nativeRef,String url,String key);
		private native CipherHttp native_CreateCipherHttp(long _nativeRef,String key);
		private native CipherHttp native_CreateCipherHttpIgnoreAuthed(long _nativeRef,String key);
		private native RedirectHttp native_CreateRedirectHttpWithFullUrl(long _nativeRef, String url);
		
		private native void native_Logout(long _nativeRef);
		private native int native_ConnectState(long _nativeRef);

		private native void native_FollowUserState(long _nativeRef,ArrayList<Long> buin);
		private native void native_FollowRcaUserState(long _nativeRef,ArrayList<Long> buin);
		private native void native_UnfollowUserState(long _nativeRef,ArrayList<Long> buin);	
		private native void native_UnfollowRcaUserState(long _nativeRef,ArrayList<Long> buin);
		private native void native_SetMyState(long _nativeRef,int state);		

		private native AccountInfo native_GetLastAccountInfo(long _nativeRef);
		private native void native_Relogin(long _nativeRef);
		private native void native_DisconnectAndStopRelogin(long _nativeRef);
		private native boolean native_IsHttpTokenValid(long _nativeRef);
		private native void native_SetNetworkAvailable(long _nativeRef,boolean available, boolean isWifi);
		private native void native_SetAppOnForeground(long _nativeRef,boolean onForeground);
		private native void native_LoginWithUserName(long _nativeRef, String user, int type, String pass);
		
		private native void native_RequestExtraSmsCode(long _nativeRef);
		
		private native void native_ProceedAccountLoginWithSmsCode(long _nativeRef, String smsCode);
		private native void native_FetchEnterpriseInfo(long _nativeRef, String orgCode);
		private native void native_RequestLoginSmsCode(long _nativeRef, String phone, int purpose);
		private native void native_ProceedMobileLoginWithSmsCode(long _nativeRef, String smsCode);
	
		private native void native_VerifySmsCode(long _nativeRef, String smsCode);
		
		private native void native_ProceedMobileLoginWithAccount(long _nativeRef, String un,String pwd);
		private native void native_FetchServerInfo(long _nativeRef, String name);	
		
		private native void native_ReverseLogin(long _nativeRef, String account, int buin);	
		private native void native_ResetLastAccount(long _nativeRef, boolean sameMenu);
		private native void native_SetStatisReportResult(long _nativeRef,boolean success);
		private native AudioEncoder native_CreateAudioEncoder(long _nativeRef,String ctype);
		private native AudioDecoder native_CreateAudioDecoder(long _nativeRef,String ctype);		
		private native String native_GetFullUrl(long _nativeRef,String postfix,boolean isSSO);
		private native String native_GetHttpToken(long _nativeRef);
		private native boolean native_CheckSignature(long _nativeRef, String str, String opt);		
		private native String native_GetServerAddr(long _nativeRef, String app);	
		private native void native_SaveAccountInfo(long _nativeRef);
		
		private native void native_SetAccountIsAuth(long _nativeRef, boolean isAuth);
		private native void native_OnReceiveKeepAliveAlarm(long _nativeRef);
		private native void native_ProceedMobileBindingLogin(long _nativeRef);

	}
	
	/**
	 * Passes the two address strings and the port straight to native code; being static, it needs
	 * no Api instance or handle.
	 */
	public static native void SetCloudDnsAddress(String dnsAddr,String govAddr,int port);
}
