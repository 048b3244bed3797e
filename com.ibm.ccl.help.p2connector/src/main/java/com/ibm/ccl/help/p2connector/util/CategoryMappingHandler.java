package com.ibm.ccl.help.p2connector.util;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;

/**
 * Reads category mappings from the extension registry once, at construction, into a list and a
 * lookup table.
 */
public class CategoryMappingHandler
{
  	private Hashtable categoryMappings;
	private ArrayList categoryMappers;

	//================================================
	// Constructor 
	//================================================

	public CategoryMappingHandler()
	{
		categoryMappings = new Hashtable();
		categoryMappers = new ArrayList();

		final String EXT_PT = "com.ibm.ccl.ua.generators.sitexml.categorymapping"; //$NON-NLS-1$
		
		boolean hasExtension = true;
        IExtension[] extensions = null;
        try
        {
        	// Any exception here, such as a missing extension point, leaves both collections empty
        	// rather than failing construction.
        	extensions = Platform.getExtensionRegistry().getExtensionPoint(EXT_PT).getExtensions();
        }
        catch (Exception e)
        {
        	hasExtension = false;
        }
		
		String currFromValue = "";  //$NON-NLS-1$
		String currToValue = "";  //$NON-NLS-1$
		
		if (hasExtension == true)
		{
			// Cycle through the extensions 
			int totalContributers = extensions.length;
			for (int i = 0; i < totalContributers; i++)
			{
				IExtension extension = extensions[i];
				IConfigurationElement[] elements = extension.getConfigurationElements();
				for (int j = 0; j < elements.length; j++)
				{
					IConfigurationElement configurationElement = elements[j];
					currFromValue = configurationElement.getAttribute("initial_category"); //$NON-NLS-1$
					currToValue = configurationElement.getAttribute("map_to_category"); //$NON-NLS-1$
					final CategoryMapping categoryMapping = new CategoryMapping(currFromValue, currToValue);
					
					// The list keeps every mapping, so one initial category can map to several
					// categories.
					categoryMappers.add(categoryMapping);
					// The table keeps only the last mapping for each initial category. Hashtable
					// rejects null, so an element missing either attribute throws here.
					categoryMappings.put(currFromValue, currToValue);
				}// end for (int j

			}
		}
	}
	
	//================================================
	// getCategoryMappingsHash()
	//
	//================================================

	public Hashtable getCategoryMappingsHash()
	{
		// Returns the internal table itself, so changes made by the caller affect this handler.
		return categoryMappings;
	}
	//================================================
	// getCategoryMappingsList()
	//
	//================================================

	public ArrayList getCategoryMappingsList()
	{
		return categoryMappers;
	}
	
	//================================================
	// getMappedCategoryName(String featureCategory, ArrayList installedFeatureMappings, Hashtable installedFeatureMapping)
	//
	// Returns the mapped category value, or the given category if no mapping exists
	//================================================
	public static String getMappedCategoryName(String featureCategory, ArrayList installedFeatureMappings, Hashtable installedFeatureMapping)
	{

		CategoryMappingHandler.getMappingsForCategory(featureCategory, installedFeatureMappings);
		// Only the table entry decides the result, so with several mappings for one category the
		// last one read wins.
		final String currMapCategory = (String) installedFeatureMapping.get(featureCategory);
		if (currMapCategory != null) {
			// A mapping is registered for this category, so use it
			featureCategory = currMapCategory;
		}

		return featureCategory;
	}
	
	/**
	 * Returns an ArrayList of the categories this gather category is mapped to
	 * 
	 * @param featureCategory the gather category to look up
	 * @param installedFeatureMappings list of CategoryMapping entries
	 * @return the mapped category names
	 */
	public static ArrayList getMappingsForCategory(String featureCategory, ArrayList installedFeatureMappings) {
		String currFromValue;
		CategoryMapping categoryMapping;
		final ArrayList mappedCategories = new ArrayList(); //categories this gather category will be mapped to
		
		for (int i=0; i < installedFeatureMappings.size(); i++)
 		{
			categoryMapping = (CategoryMapping)installedFeatureMappings.get(i);
			currFromValue = categoryMapping.initialCategory;
			
			// This is an exact, case-sensitive match, and a null featureCategory matches nothing
			// and yields an empty list.
			if (currFromValue.equals(featureCategory)) {
				mappedCategories.add(categoryMapping.mappedCategory);
			}
 		}

		return mappedCategories;
	}
}
