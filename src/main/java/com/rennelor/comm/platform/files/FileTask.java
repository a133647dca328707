package com.rennelor.comm.platform.files;

/**
 * One file on its way to one peer, as a channel hands it out.
 */
public interface FileTask {
	public void start();

	/**
	 * Stops the transfer wherever it is; nothing more is sent or kept.
	 */
	public void cancel();
}
