package com.rennelor.comm.platform.util;

/**
 * A peer's address as the relay server sees it. Both parts are empty strings when the relay could
 * not be asked.
 */
public class ConnectionInfo {
	private String host;
	private String port;

	public ConnectionInfo(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public String toString() {
		return host + ":" + port;
	}
}
