/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.event;

import com.ibm.ut.help.common.IContentChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the content change listeners and tells each of them of a change.
 */
public class ContentChangeEventManager {
	private static final List<IContentChangeListener> listeners = new CopyOnWriteArrayList<IContentChangeListener>();

	public static void addContentChangeListener(IContentChangeListener listener) {
		listeners.add(listener);
	}

	public static void contentUpdated(int kind) {
		ContentChangeEvent event = new ContentChangeEvent(kind);
		for (IContentChangeListener listener : listeners) {
			listener.contentChanged(event);
		}
	}
}
