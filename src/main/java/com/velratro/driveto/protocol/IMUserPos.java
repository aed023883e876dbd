package com.velratro.driveto.protocol;

/**
 * One 25-byte user record of IMMsgRefreshPosReply, laid out like IMMsgUserPosChangeNotify.
 */
public class IMUserPos extends IMMsgUserPosChangeNotify
{
	public IMUserPos( byte[] buff )
	{
		super( buff );
	}

	/**
	 * Returns the same value as getUserId under a second name.
	 */
	public int getUserID() {
		return getUserId();
	}
}
