/*
 * Process-wide single instance, made lazily under the class lock. setEnabled notifies from a copy
 * of the list taken under the list's lock. A listener can therefore register or remove itself
 * during its callback.
 */
package com.syrarex;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the filter is enabled, with the screens that listen for a change.
 */
public class Setting {

	public static interface Listener {
		void updateEnabled(boolean enabled);
	}

	private static Setting instance = null;

	private final List<Listener> listeners = new ArrayList<Listener>();
	private boolean enabled = false;

	public static synchronized Setting getInstance() {
		if (instance == null) {
			instance = new Setting();
		}
		return instance;
	}

	/** Stores the state and tells every registered listener. */
	public void setEnabled(boolean enabled) {
		// Listeners are told even when the state does not change.
		this.enabled = enabled;
		List<Listener> copy;
		synchronized (listeners) {
			copy = new ArrayList<Listener>(listeners);
		}
		for (Listener l : copy) {
			l.updateEnabled(enabled);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void regiesterListener(Listener listener) {
		synchronized (listeners) {
			// Registering the same listener twice keeps one entry, so it is told once per change.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
