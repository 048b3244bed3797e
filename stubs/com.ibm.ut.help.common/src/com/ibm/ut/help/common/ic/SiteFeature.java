/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.ic;

/**
 * A feature listed in a site.xml; its name is the feature id.
 */
public class SiteFeature {
	private final String name;

	SiteFeature(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
