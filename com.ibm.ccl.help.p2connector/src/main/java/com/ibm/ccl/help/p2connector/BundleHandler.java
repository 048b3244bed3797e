package com.ibm.ccl.help.p2connector;

import com.ibm.ccl.help.p2connector.repository.RepositoryHandler;
import com.ibm.ccl.help.p2connector.util.CategoryMappingHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.publisher.eclipse.FeatureParser;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.equinox.p2.publisher.eclipse.Feature;
import org.eclipse.equinox.p2.publisher.eclipse.FeatureEntry;
import org.eclipse.osgi.service.resolver.BundleDescription;

public class BundleHandler {
	
	private static final String UADELIVERY_PROPERTIES = "uadelivery.properties";
	private static final String JAR_FILE_EXTN = ".jar";
	private static final String FEATURES = "features";
	private static final String PLUGINS = "plugins"; 
	private static final String CATEGORY = "category"; 
	private static final String INCLUDE_IN_UPDATE = "includeInUpdate";
	
	private static Hashtable<File, Properties> uaproperties= new Hashtable<File, Properties>();
	
	/**
	 * Taken once, when the class loads, from the file part of the install URL.
	 */
	private static File eclipseRoot = new File(Platform.getInstallLocation().getURL().getFile());

	public static File getEclipseRoot() {
		return eclipseRoot;
	}

	/**
	 * The folders that hold bundles: the installation's root alone.
	 */
	public static File[] getBundleRoots() {
		return new File[] { eclipseRoot };
	}

	/**
	 * Gets the local representaion of bundle with given id. bundle can be either a 
	 * directory or a jar file.
	 * @param bundle
	 * @return
	 */
	public static File getLocalBundleLocation(String bundle) {
		// Resolved against the install root. For "x_1.0.jar" the directory "x_1.0" is tried first,
		// then "x_1.0.jar". The jar path is returned even when it does not exist.
		String unJarredName = bundle;
		String jarredName = bundle;
		
		if( bundle.endsWith(JAR_FILE_EXTN)) {
			unJarredName = bundle.substring(0, bundle.lastIndexOf(JAR_FILE_EXTN));
		} else { //is not a jar file
			jarredName = bundle + JAR_FILE_EXTN;
		}
		File unJarred = new File(eclipseRoot, unJarredName);
		File jarred = new File(eclipseRoot, jarredName);
		
		if(unJarred.exists()) {
			return unJarred;
		}  
		return jarred;
	}

	/**
	 * Writes the file/folder to the given stream.
	 * @param bundle File representing a folder or a jar file
	 * @param out Stream to write
	 * @return Length of the bundle written to the stream.
	 * @throws IOException
	 */
	public static int writeBundle(File bundle, OutputStream out) throws IOException {
		int contentLength = 0;
		
		// A name ending in ".jar" is sent as it is; anything else is treated as a folder and
		// packed into a new jar.
		if (bundle.getName().endsWith(JAR_FILE_EXTN)){
			contentLength = RepositoryHandler.writeFile(bundle, out);
		}else{
			contentLength = JarHandler.writeNewJarOut(bundle, out);
		}
		return contentLength;
	}

	public static ArrayList getCategories() {
		ArrayList categories = new ArrayList();
		File featuresDir = new File(getEclipseRoot(),FEATURES);
		File[] files = featuresDir.listFiles(new InstalledBundleFilter());
		CategoryMappingHandler mappingHandler = new CategoryMappingHandler();
		for( int i = 0; i < files.length; i++) {
			Properties props = getUADeliveryProperties(files[i]);
			if( props != null) {
				String category = props.getProperty(CATEGORY);
				category = CategoryMappingHandler.getMappedCategoryName(category, mappingHandler.getCategoryMappingsList(), mappingHandler.getCategoryMappingsHash()).trim();
				// Categories are kept once each, in the order the features are listed.
				if( category != null && !categories.contains(category)) {
					categories.add(category);
				}
			}
		}
		return categories;
	}

	public static boolean containsCategory(String category) {
		return getCategories().contains(category);
	}

	/**
	 * Adds features which have category "category" to list and returns list
	 * @param list
	 * @param category
	 * @return
	 */
	public static ArrayList getFeaturesByCategory(ArrayList list, String category) {
		File featuresDir = new File(getEclipseRoot(),FEATURES);
		File pluginsDir = new File(getEclipseRoot(),PLUGINS);
		File[] files = featuresDir.listFiles(new InstalledBundleFilter());
		FeatureParser parser = new FeatureParser();
		CategoryMappingHandler mappingHandler = new CategoryMappingHandler();
	    for( int i = 0 ; i < files.length; i++) {
	    	Feature feature = parser.parse(files[i]);
	    	// A feature the parser cannot read is skipped, as in getPublishableEntries.
	    	if( feature == null) {
	    		continue;
	    	}
	    	// The location must be set first, because the properties lookup reads from it and logs
	    	// an error and gives null when it is empty.
	    	feature.setLocation(files[i].getAbsolutePath());
	    	Properties props = getUADeliveryProperties(feature);
	    	if( props != null && props.getProperty(CATEGORY) != null) {
	    		String currCategory = props.getProperty(CATEGORY);
	    		currCategory = CategoryMappingHandler.getMappedCategoryName(currCategory,
						mappingHandler.getCategoryMappingsList(),
						mappingHandler.getCategoryMappingsHash());
	    		// Matching is on the mapped name, so callers pass a mapped category, not the raw
	    		// value from the file.
	    		if( currCategory.equals(category)) {
	    			list.add(feature);
	    		}
	    	}
	    }
		return list;
	}
	
	/**
	 * Looks through the installed features and sorts them into a list of installable units if they are tagged as updates.
	 * @param list ArrayList to add entries to
	 * @return ArrayList with added update entries
	 */
	public static ArrayList getPublishableEntries(ArrayList list, boolean includeBundles) {
		File featuresDir = new File(getEclipseRoot(),FEATURES);
		File pluginsDir = new File(getEclipseRoot(),PLUGINS);
		File[] files = featuresDir.listFiles(new InstalledBundleFilter());
		FeatureParser parser = new FeatureParser();
	    for( int i = 0 ; i < files.length; i++) {
	    	Feature feature = parser.parse(files[i]);
	    	if( feature != null) {
		    	feature.setLocation(files[i].getAbsolutePath());
				if( isAnUpdate(feature)) {
					// Each feature is added before its bundles, so bundles follow the feature that
					// lists them.
					list.add(feature);
					if( includeBundles) {
						list = getEntriesAsBundles(feature, pluginsDir, list);
					}
				}
	    	} else {
	    		Activator.logWarning(MessageFormat.format(Messages.getString("ErrorParsingFeature"), files[i].getAbsoluteFile()));
    	
	    	}
	    }
		return list;
	}

	/**
	 * Returns true if this feature has a uadelivery.properties and is tagged to be an update.
	 * @param feature
	 * @return
	 */
	public static boolean isAnUpdate(Feature feature) {
		Properties props = getUADeliveryProperties(feature);
		if( props == null) {
			return false;
		}
		// Case is ignored but the value is not trimmed, so "TRUE" qualifies and "true " does not.
		if( props.getProperty(INCLUDE_IN_UPDATE) != null && props.getProperty(INCLUDE_IN_UPDATE).equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Attempts to read uadelivery.properties from feature's location.
	 * @param feature
	 * @return
	 */
	public static Properties getUADeliveryProperties(Feature feature) {
		// Null and empty locations are both treated as missing.
		if( feature.getLocation() == null || feature.getLocation().equals("")) {
			Activator.logError(MessageFormat.format(Messages.getString("FeatureMissingLocation"), feature.getId(), UADELIVERY_PROPERTIES));
			return null;
		} else {
			return getUADeliveryProperties(new File(feature.getLocation()));
		}
	}

	/**
	 * Results are cached per File for the life of the class, so later edits to the properties file
	 * are not seen. Only parsed results are cached; a missing file is looked up again on every
	 * call.
	 */
	public static Properties getUADeliveryProperties(File file) {
		if (uaproperties.get(file)!=null){
			return uaproperties.get(file);
		}
		InputStream in = null;
		JarFile jar = null;
		if( file.isDirectory()) {
			File uaProps = new File(file,UADELIVERY_PROPERTIES);
			try {
				in = new FileInputStream(uaProps);
			} catch (FileNotFoundException e) {
				return null;
			}
		} else if( file.getName().endsWith(JAR_FILE_EXTN)){
			try {
				jar = new JarFile(file);
				ZipEntry uaPropsEntry = jar.getEntry(UADELIVERY_PROPERTIES);
				if( uaPropsEntry != null) {
					in = jar.getInputStream(uaPropsEntry);
				} else {
					jar.close();
				}
			} catch (IOException e) {
				Activator.logError(MessageFormat.format(Messages.getString("ErrorReadingUAProps"), UADELIVERY_PROPERTIES, file.getName()),e);
				return null;
			}
		} 
		// Reached with no stream when the jar has no such entry or the file is neither a directory
		// nor a jar.
		if( in == null) {
			return null;
		}
		// The stream and, for a jar, the jar file are closed once the properties are read.
		try (InputStream stream = in; JarFile opened = jar) {
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			Properties props = new Properties();
			// Parsed by hand: lines starting with "#" are skipped, and only lines that split into
			// exactly two parts on "=" are kept. "a=b" is kept, "a=b=c" and "a=" are dropped, and
			// keys and values are not trimmed.
			while ((line = br.readLine()) != null) {
				if( !line.startsWith("#") && line.contains("=")) {
					String[] array = line.split("=");
					if( array.length == 2) {
						props.put(array[0], array[1]);
					}
				}
			}
			uaproperties.put(file,props);
			return props;
		} catch (IOException e) {
			Activator.logError(MessageFormat.format(Messages.getString("ErrorReadingUAProps"), UADELIVERY_PROPERTIES, file.getName()),e);
		}
		return null;
	}

	/**
	 * Add entries as locally installed bundles
	 * @param feature
	 * @param pluginsDir Local directory containing bundles
	 * @param list ArrayList to add locations to.
	 * @return ArrayList with added bundles 
	 */
	public static ArrayList getEntriesAsBundles(Feature feature, File pluginsDir, ArrayList list) {
		FeatureEntry[] entries = feature.getEntries();
		for( int e = 0; e < entries.length; e++) {
			String id = entries[e].getId();
			// Any file named after the entry id and "_" matches, so every version present is
			// added.
			File[] matches = pluginsDir.listFiles(new BundleFilenameFilter(id));
			for( int m = 0; m < matches.length; m++) {
				BundleDescription bundle = BundlesAction.createBundleDescriptionIgnoringExceptions(matches[m]);
				list.add(bundle);
			}
		}
		return list;
	}

	private static class BundleFilenameFilter implements FilenameFilter {

		private String id, version = null;
		
		public BundleFilenameFilter(String id) {
			this.id = id;
		}
		public BundleFilenameFilter(String id, String version) {
			this.id = id;
			this.version = version;
		}
		@Override
		public boolean accept(File file, String name) {
			if( version == null) {
				// Without a version the name must start with the id and "_"; with one, the version
				// may appear anywhere in the name.
				return name.startsWith(id + "_");
			} else {
				if( name.startsWith(id + "_") && name.contains(version)) {
					return true;
				} else {
					return false;
				}
			}
		}
		
	}
	
	private static class InstalledBundleFilter implements FilenameFilter {
		@Override
		public boolean accept(File file, String name) {
			// Check if the feature is installed
			if( name.contains("_")) {
				// The id is the text before the first "_", so "a.b_1.0" gives "a.b". Names without
				// "_" are rejected.
				String id = name.substring(0, name.indexOf("_"));
				try {
					return P2Informant.isBundleInstalled(id, new NullProgressMonitor(), Locale.getDefault());
				} catch (CoreException e) {
					return false;
				}
			} else {
				return false;
			}
			
		}
	}


}
