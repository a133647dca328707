/*
 * Callback that run invokes on the daemon's worker thread once initialize succeeds.
 */
package com.rennelor.comm.platform.channel;

public interface ChannelDaemonListener {
	public abstract void onDaemonStarted(AbstractChannelDaemon daemon);
}
