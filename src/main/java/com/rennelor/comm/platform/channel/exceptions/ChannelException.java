package com.rennelor.comm.platform.channel.exceptions;

public class ChannelException extends Exception {
	String reason;
	/**
	 * The reason is a MagicCall status, such as MagicCall.ConnectFail.
	 */
	public ChannelException(String reason) {
		super(reason);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
