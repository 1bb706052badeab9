package com.garsania.net.client3D;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * The program's one log. Messages go to every listener in the order they were added; categories in
 * use are dbg, wrn, err, cmd, >>> and <<<. While disabled, nothing reaches the listeners.
 */
public class Log {
	private static final Log instance = new Log();
	/**
	 * A listener added during delivery causes no ConcurrentModificationException. The delivery
	 * already running does not reach it.
	 */
	private final List<ILogListener> listeners = new CopyOnWriteArrayList<ILogListener>();
	private boolean enabled = true;

	public static Log getInstance() {
		return instance;
	}

	public void addLoggerListener(ILogListener listener) {
		listeners.add(listener);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Logs in the dbg category. */
	public void log(String message) {
		log("dbg", message);
	}

	/**
	 * Listeners are Swing views, so a message from another thread (the GL animator, a foxtrot
	 * worker) reaches them on the event thread, in the order it was logged.
	 */
	public void log(final String category, final String message) {
		// Checked when a message is logged, not when it is delivered, so a message queued before
		// disabling still arrives.
		if (!enabled) return;
		if (!SwingUtilities.isEventDispatchThread()) {
			// invokeLater runs in posting order, so messages from one thread keep their order.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deliver(category, message);
				}
			});
			return;
		}
		deliver(category, message);
	}

	private void deliver(String category, String message) {
		for (ILogListener listener : listeners) {
			listener.onMessage(category, message);
		}
	}
}
