/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.event;

/**
 * A change of the installed documentation; the kind is positive for added content and
 * negative for removed content.
 */
public class ContentChangeEvent {
	private final int kind;

	public ContentChangeEvent(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
}
