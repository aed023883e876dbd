/*
 * Integer result codes for message handling. 0 means success and 2 an invalid UDP message whose
 * type and content do not match. 1001 to 1008 cover UDP send, connection and server-restart
 * failures.
 */
package com.velratro.driveto.protocol;

public class IMErrorCode {
	/** 返回值：成功 */
	public final static int	RTN_SUCCESS					= 0;	
	/** 无效的UDP信息 (类型 内容匹配不上)*/
	public final static int RTN_INVALID_UDP_MSG			= 2;
	/** 调用UDP错误 */
	public final static int	UDP_ERROR					= 1001;
	/** 重发3次放弃 */
	public final static int	UDP_GIVEUP_MSG				= 1002;
	/** 放入unable队列的暂未实现(超过发送时间) */
	public final static int	UDP_SEND_TIMEOUT			= 1003;
	/** 网络连接失败 */
	public final static int	UDP_CONNECT_FAIL			= 1004;
	/** 连接线程已经被触发 */
	public final static int	UDP_CONNECTING				= 1005;
	/** 网络连接已关闭 */
	public final static int	UDP_CLOSING					= 1006;
	/** 网络连接为空 */
	public final static int	UDP_NO_LINK					= 1007;
	/** IM服务器正在重启 */
	public final static int	SERVER_RESTART				= 1008;
}
