package im.xinda.youdu.jgapi;

import java.util.ArrayList;

/**
 * 回调类
 * 
 */
public abstract class ApiCallback {
	/**
	 * TCP连接状态发生变化
	 */
	public abstract void OnConnectStateChanged();

	/**
	 * 获取客户端产品号
	 */
	public abstract String OnGetProductId();

	/**
	 * 用户被踢出
	 */
	public abstract void OnKickOut(long buin,int type,String url);	
	
	/**
	 * 收到通知
	 */
	public abstract void OnNotice(NoticeInfo info);
	
	/**
	 * 获取多个用户状态响应
	 */    
	public abstract void OnUserState(ArrayList<UserState> lst);

	
	/**
	 * 获取客户端多个用户状态响应
	 */    
	public abstract void OnRcaUserState(ArrayList<UserState> lst);
	
	/**
	 * 收到新消息
	 */
	public abstract void OnNewMessage(PushMsgInfo info);
	
	
	/**
	 * 收到转发消息
	 */	
	public abstract void OnTransmit(TransmitInfo info);
	
	
	/**
	 * 当前账号退出结果
	 */    
	public abstract void OnLogoutResult(int errorCode);
	
	/**
	 * 获取服务器信息成功
	 */    
	public abstract void OnFetchServerInfoSucc(ArrayList<ServInfo> lst);
	
	/**
	 * 服务器信息获取失败
	 */
	public abstract void OnFetchServerInfoFailed(int code,String err,ArrayList<ServInfo> lst);
	

	/**
	 * 重登录开始
	 */
	public abstract void OnReloginStart();
	
	/**
	 * 登录成功
	 */
	public abstract void OnLoginSucc(long buin);
	
	/**
	 * 登录失败
	 */
	public abstract void OnLoginFailed(int code,String err);
	
	/**
	  * 手机提醒设置改变
	 */	
	public abstract void OnMobileMsgRemindSwitchChanged(int v);	
	
	/**
	 * 短信验证码发送成功
	 */
	public abstract void OnSendSmsCodeSucc(int type,int us);
	
	/**
	 * 短信验证码发送失败
	 */
	public abstract void OnSendSmsCodeFailed(int code,String err);
	

	/**
	 * 短信验证码验证成功
	 */
	public abstract void OnVerifySmsCodeSucc();
	
	/**
	 * 短信验证码验证失败
	 */
	public abstract void OnVerifySmsCodeFailed(int code,String err);
	
	/**
	 * 获取企业号列表成功
	 */
	public abstract void OnFetchEnterpriseInfoSucc(ArrayList<EntAccount> ent);

	/**
	 * 获取企业号列表失败
	 */
	public abstract void OnFetchEnterpriseInfoFailed(int code,String err);
	
	/**
	 * 收到会话改变通知
	 */	
	public abstract void OnSessionChanged(PushSessionInfo info);
	
	/**
	 * TCP服务器登录成功
	 */
	public abstract void OnTcpServerLoggedIn(String httpServer,int userDomainID);
	
	
	/**
	 * 消息已读
	 */
	public abstract void OnMsgRead(MsgReadInfo info);	
	
	/**
	 * 收到统计数据
	 */
	public abstract void OnStatisDataReceived(String data);
}
