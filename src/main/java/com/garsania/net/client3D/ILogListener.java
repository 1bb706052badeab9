package com.garsania.net.client3D;

/**
 * Receives every message that Log hands on while logging is enabled.
 */
public interface ILogListener {
	/**
	 * Called on the Swing event thread, in the order messages were logged.
	 */
	void onMessage(String category, String message);
}
