/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 *
 * A category is a translation (NL) category when it lists features and every one of them is a
 * language pack: its id has a segment "nl" or "nl" followed by digits, such as "doc.nl1" or
 * "doc.nl.de".
 */
package com.ibm.ut.help.common.ic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A category of a site.xml with the features listed under it.
 */
public class SiteCategory {
	private static final Pattern NL_SEGMENT = Pattern.compile("(^|.*\\.)nl\\d*(\\..*|$)");

	private final String name;
	private final List<SiteFeature> features = new ArrayList<SiteFeature>();

	SiteCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SiteFeature> getFeatures() {
		return features;
	}

	public boolean isTranslation() {
		if (features.isEmpty())
			return false;
		for (SiteFeature feature : features) {
			if (!NL_SEGMENT.matcher(feature.getName()).matches())
				return false;
		}
		return true;
	}
}
