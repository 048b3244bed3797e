package com.ibm.ccl.help.p2connector;

import com.ibm.ut.help.common.IContentChangeListener;
import com.ibm.ut.help.common.event.ContentChangeEvent;
import com.ibm.ut.help.common.event.ContentChangeEventManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Controls the Category Mapping.
 * 
 */
public class CategoryManager {
	static {
		// Dropping the cached map on any content change makes the next getMap call re-read the
		// extension registry, so newly added or removed mapping extensions take effect.
		ContentChangeEventManager.addContentChangeListener(new IContentChangeListener() {
			public void contentChanged(ContentChangeEvent e) {
				map = null;
			}
		});
	}
	/**
	 * A null value means "not built yet". It is built lazily and reset by the content change
	 * listener above.
	 */
	private static Hashtable<String, String> map = null;
	/**
	 * The category map holds key, value pairs indicating the initial category (key element)
	 * should be mapped to the target category (value element).  The key should appear elsewhere
	 * in the mapping as a value in Key-Value pair.  Essentially, once this process is complete, 
	 * only categories mapped to a nonexistent category will be displayed -- all other categories will 
	 * be consolidated to their target.
	 * 
	 * @return the category map
	 */
	public static Hashtable<String, String> getMap () {
		// The field is read once, so a reset by the listener in between cannot make this null.
		Hashtable<String, String> current = map;
		if (current == null) map = current = initializeMap();
		return current;
	}

	/**
	 * The category map holds key, value pairs indicating the initial category (key element)
	 * should be mapped to the target category (value element).  The key should appear elsewhere
	 * in the mapping as a value in Key-Value pair. 
	 * 
	 * Essentially, once this process is complete, only categories mapped to a nonexistent category 
	 * will be displayed -- all other categories will be consolidated to their target.
	 * 
	 * @return the category map
	 */
	private static Hashtable<String, String> initializeMap() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.ccl.ua.generators.sitexml.categorymapping");

		// Every mapping element must carry both attributes, because Hashtable.put throws
		// NullPointerException on a null key or value, and that would abort building the whole
		// map.
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (int c=0; c<configs.length; c++) {
			String from = configs[c].getAttribute("initial_category");
			String to = configs[c].getAttribute("map_to_category");
			// If two elements share the same initial_category, the one read later replaces the
			// earlier one.
			map.put(from, to);
		}
		return map;
	}

	/**
	 * Given a base category name, this method will return that same name unless
	 * configured to return an alternative.<br><br>
	 * 
	 * Category mappings come from custom extensions to the UI.  To create a 
	 * mapping, see the "com.ibm.ccl.ua.generators.sitexml.categorymapping" 
	 * extension point.
	 * 
	 * @param category		the category to use
	 * @return				the same category OR an alternative
	 */
	public static String getMappedCategory (String category) {
		// Only one level of mapping is applied. With a->b and b->c, "a" returns "b", not "c". The
		// category must not be null, since Hashtable.get rejects null keys.
		return getMap().get(category) != null ? getMap().get(category) : category;
	}

	/**
	 * Queries the P2 profile installed and returns a list of string category names.
	 * 
	 * @param locale			the locale to load
	 * 
	 * @return the list of categories, an empty list if none are found
	 * 
	 * @throws CoreException	if there is an issue loading the profile
	 * 
	 * @see P2Informant#loadProfile(Locale)
	 */
	public static List<String> getInstalledCategories (Locale locale) throws CoreException {
		ArrayList<String> categories = new ArrayList<String>();
		List<IU> ius = IUManager.getUAFeatureIUs(P2Informant.loadProfile(locale));
		for (int i=0; i<ius.size(); i++) {
			String category = ius.get(i).getCategory();
			// Keeps first-seen order and drops duplicates and IUs with no category. Calling
			// getCategory may read each bundle's properties file.
			if (category != null && !categories.contains(category)) categories.add(category);
		}
		return categories;
	}	
	
	/**
	 * Queries the P2 profile installed and returns a list of string category names limited
	 * to editable features' categories.
	 * 
	 * @param locale			the locale to load
	 * 
	 * @return the list of categories, an empty list if none are found
	 * 
	 * @throws CoreException	if there is an issue loading the profile
	 * 
	 * @see P2Informant#loadProfile(Locale)
	 * @see IU#isEditable()
	 */
	public static List<String> getInstalledEditableCategories (Locale locale) throws CoreException {
		ArrayList<String> categories = new ArrayList<String>();
		List<IU> ius = IUManager.getUAFeatureIUs(P2Informant.loadProfile(locale));
		for (int i=0; i<ius.size(); i++) {
			String category = ius.get(i).getCategory();
			// A category appears only if at least one editable IU carries it. Categories of
			// non-editable IUs alone are left out.
			if (category != null && !categories.contains(category) && ius.get(i).isEditable()) categories.add(category);
		}
		return categories;
	}	

}
