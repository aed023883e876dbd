package com.velratro.driveto.network;

/**
 * Both methods are native, so the native library must be loaded before either is called.
 */
public class JniUdp {
	/*
	 * String ip,int port,Int commandId, Byte[] msg
	 */
	public native int sendPicket(String ip, int port, long commandId, byte[] msg);
	
	//重置网络
	public native void resetNetwork();

}
