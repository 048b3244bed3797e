/*
 * Pairs a source category name with its target, as read from one extension configuration element.
 */
package com.ibm.ccl.help.p2connector.util;

public class CategoryMapping
{
	public String initialCategory;
	public String mappedCategory;

	public CategoryMapping(String initialCat, String mappedCat)
	{
		this.initialCategory = initialCat;
		this.mappedCategory = mappedCat;
	}
}
