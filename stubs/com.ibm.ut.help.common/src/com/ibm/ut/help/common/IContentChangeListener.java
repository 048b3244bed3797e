/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common;

import com.ibm.ut.help.common.event.ContentChangeEvent;

/**
 * Told by ContentChangeEventManager when installed documentation changes.
 */
public interface IContentChangeListener {
	void contentChanged(ContentChangeEvent e);
}
