/*
 * Common contract for protocol messages: a fixed wire length and the serialized bytes.
 */
package com.velratro.driveto.protocol;

import java.io.Serializable;

public interface IMMsg extends Serializable {
	public abstract int getLength();
	public abstract byte[] getBytes();
}
