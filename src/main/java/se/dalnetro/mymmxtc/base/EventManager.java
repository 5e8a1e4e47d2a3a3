/*
 * Keeps one process-wide list of listeners and calls, on fire, each listener whose getName equals
 * the given name. Adding is idempotent because contains checks equals first. Every access to the
 * list holds the class monitor, which is the monitor the static synchronized methods use.
 */
package se.dalnetro.mymmxtc.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a named event to each listener registered under that name, on the caller's thread.
 */
public class EventManager {
	
	private static final List<EventListener> listeners = new ArrayList<EventListener>();
	
	public static synchronized void addListener(EventListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public static synchronized void removeListener(EventListener listener) {
		listeners.remove(listener);
	}
	
	public static void fire(String name) {
		List<EventListener> named = new ArrayList<EventListener>();
		// The matches are copied while the lock is held, so add or remove calls from other threads
		// cannot change the list during the scan.
		synchronized (EventManager.class) {
			for (EventListener listener : listeners) {
				if (listener.getName().equals(name))
					named.add(listener);
			}
		}
		// Listeners are called after the lock is released, so onEvent may add or remove listeners.
		// A listener removed after the copy still gets this event.
		for (EventListener listener : named)
			listener.onEvent();
	}
}
