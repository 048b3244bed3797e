package com.ibm.ccl.help.p2connector;

import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.ic.SiteCategory;
import com.ibm.ut.help.common.ic.SiteFeature;
import com.ibm.ut.help.common.ic.SiteXMLParser;
import com.ibm.ut.help.common.io.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Wraps an IInstallableUnit object to provide some additional functionality focused on the
 * Help System Developer Integration scenario and features (namely things like resource and
 * category information).
 * 
 *
 */
public class IU implements IInstallableUnit {

	/**
	 * Wrapped unit that every IInstallableUnit method delegates to.
	 */
	private IInstallableUnit base;
	/**
	 * An IProfile source means local; any other source is treated as a remote metadata repository.
	 */
	private IQueryable<IInstallableUnit> source;
	/**
	 * Filled once on first request and never refreshed afterwards.
	 */
	private List<IU> dependents = null;
	/**
	 * Lazily computed caches. A null category means either "not looked up" or "none", so the
	 * lookup is repeated until a value is found.
	 */
	private String name = null, category = null;
	
	/**
	 * Creates a new instance of the IU associated with the given a base IU
	 * and whether the base IU represents a local installation or remote repository.
	 * 
	 * @param base			the base IU this wrapper represents
	 * @param source		the source of the IU -- either a Profile (Local) or Metadata repository (Remote)
	 */
	public IU(IInstallableUnit base, IQueryable<IInstallableUnit> source) {
		this.base = base;
		this.source = source;
	}

	/**
	 * Returns the relative path to this IU's installed location (if local).  This is used
	 * to identify the actual local location to controllable features -- which is given privileges
	 * to modify.
	 * 
	 * @return the relative path
	 * 
	 * @throws IOException	if the IU is not local
	 * 
	 * @see BundleHandler#getLocalBundleLocation(String)
	 */
	public String getRelativePath() throws IOException {
		if (!isLocal()) throw new IOException("Resource is not local.");
		// The short name is used, and ".jar" is always appended. A feature with id
		// "a.b.feature.group" and version 1.0.0 gives "features/a.b_1.0.0.jar".
		String id = (isFeature() ? "features/" : "plugins/") + getName() + '_' + getVersion() + ".jar";
		return id;
	}
	
	/**
	 * Returns the this IU's underlying local bundle location (file or directory).
	 * 
	 * @return the file
	 * 
	 * @throws IOException	if the IU is not local
	 */
	public File getFile () throws IOException {
		if (!isLocal()) throw new IOException("Resource is not local.");
		return BundleHandler.getLocalBundleLocation(getRelativePath());
	}
	
	/**
	 * Returns the data from a resource contained within this IU's local bundle.
	 * 
	 * @param path		path of resource
	 * 
	 * @return an available InputStream, or NULL if the file cannot be found
	 * 
	 * @throws IOException
	 */
	public InputStream getResource (String path) throws IOException {
		File bundle = getFile();
		// Null when the bundle cannot be located locally.
		if (bundle == null) return null;
			
		if (bundle.isDirectory()) {
			File resource = new File(bundle, path);
			return resource.exists() ? new FileInputStream(resource) : null;
		}
		
		// The jar must stay open while the returned stream is read, so it is closed here only when
		// the entry is missing.
		JarFile jar = new JarFile(bundle);
		ZipEntry uaPropsEntry = jar.getEntry(path);
		if (uaPropsEntry == null) {
			jar.close();
			return null;
		}
		return jar.getInputStream(uaPropsEntry);
	}
	
	/**
	 * Returns the URL to the site.xml that matches the remote repository.
	 * 
	 * @return the URL to the site.xml file
	 * 
	 * @throws IOException	for any bad URL issues
	 */
	public URL getSiteXML () throws IOException {
		// Only valid for remote IUs. A profile source fails this cast with ClassCastException.
		IMetadataRepository repo = (IMetadataRepository) source;
		URI loc = repo.getLocation();
		// "site.xml" is appended as-is, so the location must end with "/". "/repo/" gives
		// "/repo/site.xml".
		return new URL(loc.toURL().toString() + "site.xml");
	}
	
	/**
	 * Sets the UA Delivery properties of this IU's local bundle.  If the bundle
	 * is a JAR, it is extracted, modified and re-jarred under its original name.
	 * 
	 * @param props			the UA Delivery Properties
	 * 
	 * @throws IOException	for any access issues
	 * 
	 * @see {@link #getUADeliveryProperties()}
	 */
	public void setUADeliveryProperties (Properties props) throws IOException {
		File file = getFile(), dir;
		if (!file.isDirectory()) { //check if file is a JAR and if so, extract it
			// Extracts next to the jar into a directory named after it minus its last extension,
			// e.g. "x_1.0.jar" becomes "x_1.0".
			dir = new File(file.getParentFile(), file.getName().substring(0, file.getName().lastIndexOf(".")));
			JarHandler.extractJar(file, dir);
		} else {
			dir = file;
		}

		File uaprops = new File(dir, "uadelivery.properties");
		if (!uaprops.exists()) uaprops.createNewFile();
		// Opening the stream truncates any existing file, so the stored props replace all previous
		// content.
		FileOutputStream out = new FileOutputStream(uaprops);
		props.store(out, "# Dynamically Generated UA Delivery Props file");
		out.close();
		
		//check if originally a JAR, and if so, re-jar it into the old filename...
		if (file != dir) {
			// The old jar is replaced by one rebuilt from the extracted directory, which now
			// includes the new properties file. The directory is then removed.
			file.delete();
			file.createNewFile();
			FileOutputStream jarOut = new FileOutputStream(file);
			JarHandler.writeNewJarOut(dir, jarOut);
			jarOut.close();
			FileHandler.deleteASAP(dir);
		}
	}
	
	/**
	 * Permanently deletes the IU's local data that can be found.<br><br>
	 * 
	 * Note this can only be performed if the IU is known to be editable.
	 * 
	 * @see #isEditable()
	 * @see FileHandler#deleteASAP(File)
	 */
	public void delete () throws IOException {
		// Non-editable IUs are left untouched without any error.
		if (!isEditable()) return;
		File file = getFile();
		if (file != null) FileHandler.deleteASAP(file);
	}
	
	/**
	 * Returns the UA delivery properties associated with this Bundle.<br><br>
	 * 
	 * These features are only present in features defined for UA installations in
	 * the Eclipse world.
	 * 
	 * @return the properties associated with the IU
	 * @throws IOException
	 */
	public Properties getUADeliveryProperties () throws IOException {
		Properties props = new Properties();
		InputStream propStream = getResource("uadelivery.properties");
		// A missing properties file yields empty Properties rather than null.
		if (propStream != null) props.load(propStream);
		return props;		
	}

	/**
	 * Returns TRUE if the imported IU is an online updatable UA IU.
	 * 
	 * @return TRUE/FALSE
	 * 
	 */
	public boolean isUAUpdate () {
		// For local IUs this also re-reads and overwrites the cached category. It returns true
		// only when includeInUpdate equals "true", ignoring case.
		if (isLocal()) {
			try {
				Properties props = getUADeliveryProperties();
				category = props.getProperty("category") == null ? null : CategoryManager.getMappedCategory(props.getProperty("category").trim());
				if (props.getProperty("includeInUpdate") != null && props.getProperty("includeInUpdate").equalsIgnoreCase("true")) return true;				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Because getCategory falls back to the IU name, this is normally non-null. An
			// IOException while reading site.xml is what leaves it null.
			if (getCategory() != null) return true;
		}
		return false;
	}

    /**
     * Returns the category for this IU.  Remote IUs are looked up in the
     * repository's site.xml file, falling back to the IU name; local IUs
     * use the UA delivery properties.
     * 
     * @return the category of the IU, NULL if none exists
     */
	public String getCategory () {
		if (category == null) {
			if (!isLocal()) {
				try {
					// Parses the repository's site.xml on every call until a category has been
					// cached.
					SiteXMLParser parser = SiteXMLParser.parse(getSiteXML());
					List categories = parser.getCategories();
					for (int c=0; c<categories.size(); c++) {
						SiteCategory sc = (SiteCategory) categories.get(c);
						List features = sc.getFeatures();
						for (int f=0; f<features.size(); f++) {
							SiteFeature sf = (SiteFeature) features.get(f);
							// Matches on the short name (suffix stripped). The first category that
							// lists the feature wins, and its name is passed through the category
							// mapping.
							if (sf.getName().equals(getName())) {
								category = CategoryManager.getMappedCategory(sc.getName());
								return category;
							}
						}
					}
					// No site.xml category lists this feature, so its own name serves as the
					// category.
					if (category == null) category = getName();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Properties props = getUADeliveryProperties();
					category = props.getProperty("category") == null ? null : CategoryManager.getMappedCategory(props.getProperty("category").trim());
				} catch (IOException e) {}
			}
		}
		return category;
	}

	/**
	 * @return the base IInstallableUnit that this IU wraps
	 * 
	 * @see IInstallableUnit
	 */
	public IInstallableUnit getBase() {
		return base;
	}

	/**
	 * @return TRUE if the IU is a local installation, FALSE otherwise
	 */
	public boolean isLocal() {
		return source instanceof IProfile;
	}
	
	/**
	 * @return the ID of the IU
	 */
	public String getId() {
		return base.getId();
	}

    /**
     * Returns the "human friendly" name of the IU.
     * 
     * @return the short IU name
     */
	public String getName() {
		if (name != null) return name;
		name = getId(); // init
		// Strips the feature suffix: "a.b.feature.group" becomes "a.b", and "a.b.feature.jar"
		// becomes "a.b". Ids without either suffix are kept whole.
		if (name.endsWith(".feature.jar")) name = name.substring(0, name.lastIndexOf(".feature.jar"));
		if (name.endsWith(".feature.group")) name = name.substring(0, name.lastIndexOf(".feature.group"));
		return name;
	}
	
	/**
	 * The list of all IUs from the same source that satisfy a requirement of this IU.
	 * 
	 * @return the list of all descendant IUs
	 * 
	 * @see #getId()
	 */
	public List<IU> getDependentList () {
		if (dependents != null) return dependents;
		List<IU> list = new ArrayList<IU>();
		// Only IUs from this IU's own source are considered.
		List<IU> ius = IUManager.getIUs(source);
		for (int i=0; i<ius.size(); i++) {
			Iterator<IRequirement> reqs = this.getRequirements().iterator();
			while (reqs.hasNext()) {
				// An IU that satisfies several requirements is added once per requirement, so the
				// list can contain duplicates.
				if (ius.get(i).satisfies(reqs.next())) {
					list.add(ius.get(i));
				}
			}			
		}

		dependents = list;
		return list;
	}
	
	/**
	 * The array of all IUs from the same source that satisfy a requirement of this IU.
	 * 
	 * @see #getId()
	 */
	public IU[] getDependents () {
		List<IU> list = getDependentList();
		return list.toArray(new IU[list.size()]);
	}

	/**
	 * Returns TRUE is the specified IU is a child of this IU
	 * 
	 * @param iu	the IU to check
	 * @return TRUE/FALSE
	 */
	public boolean hasDependent(IU iu) {
		IU[] kids = getDependents();
		for (int k=0; k<kids.length; k++) {
			if (kids[k].equals(iu)) return true;
		}		
		return false;
	}
	
	/**
	 * Returns TRUE if the candidate satisfies a requirement within this parent IU.
	 * 
	 * @param candidate
	 * @param parent
	 * @return
	 */
	private static boolean satisfies (IInstallableUnit candidate, IInstallableUnit parent) {
		Iterator reqs = parent.getRequirements().iterator();
		while (reqs.hasNext()) {
			if (candidate.satisfies((IRequirement) reqs.next())) return true;
		}
		return false;		
	}
	
	/**
	 * @return the IU Version
	 */
	public Version getVersion() {
		return base.getVersion();
	}

	
	/**
	 * @see IInstallableUnit#compareTo(Object)
	 */
	public int compareTo(IInstallableUnit o) {
		// Ordering comes from the wrapped unit, while equality below uses only id and version.
		return base.compareTo(o);
	}


	/**
	 * @return the IUs artifact keys
	 */
	public Collection<IArtifactKey> getArtifacts() {
		return base.getArtifacts();
	}


	/**
	 * @return the the IU's filter
	 */
	public IMatchExpression<IInstallableUnit> getFilter() {
		return base.getFilter();
	}


	/**
	 * @return the IU's fragments
	 */
	public Collection<IInstallableUnitFragment> getFragments() {
		return base.getFragments();
	}


	/**
	 * @return the IU's properties
	 */
	public Map<String, String> getProperties() {
		return base.getProperties();
	}


	/**
	 * @param key	the property key
	 * 
	 * @return the IU's property value for the given key (NULL if none exist for the key)
	 */
	public String getProperty(String key) {
		return base.getProperty(key);
	}

	/**
	 * @param key		the property key
	 * @param locale	the locale
	 * 
	 * @return the IU's property value for the given key and locale (NULL if none exist for the key)
	 */
	public String getProperty(String key, String locale) {
		return base.getProperty(key, locale);
	}

	/**
	 * @return the IU's provided capabilities
	 */
	public Collection<IProvidedCapability> getProvidedCapabilities() {
		return base.getProvidedCapabilities();
	}


	/**
	 * @return the IU's requirements
	 */
	public Collection<IRequirement> getRequirements() {
		return base.getRequirements();
	}


	/**
	 * @return the IU's meta requirements
	 */
	public Collection<IRequirement> getMetaRequirements() {
		return base.getMetaRequirements();
	}


	/**
	 * @return the IU's touchpoint data
	 */
	public Collection<ITouchpointData> getTouchpointData() {
		return base.getTouchpointData();
	}


	/**
	 * @return the IU's touchpoint type
	 */
	public ITouchpointType getTouchpointType() {
		return base.getTouchpointType();
	}


	/**
	 * @return TRUE if the IU is resolved, FALSE otherwise
	 */
	public boolean isResolved() {
		return base.isResolved();
	}


	/**
	 * @return TRUE if the IU is a singleton, FALSE otherwise
	 */
	public boolean isSingleton() {
		return base.isSingleton();
	}
	
	/**
	 * @return TRUE if feature(*.feature.jar)/group(*.feature.group) and FALSE if other/undefined
	 */
	public boolean isFeature () {
    	// Tested on the full id, since getName has already stripped these suffixes.
    	return base.getId().endsWith(".feature.jar") || base.getId().endsWith(".feature.group");
	}


	/**
	 * @see IInstallableUnit#satisfies(IRequirement)
	 */
	public boolean satisfies(IRequirement candidate) {
		return base.satisfies(candidate);
	}


	/**
	 * @return the unresolved (base) IU
	 * 
	 * @see IInstallableUnit#unresolved()
	 */
	public IInstallableUnit unresolved() {
		return base.unresolved();
	}

	/**
	 * @see IInstallableUnit#getUpdateDescriptor()
	 */
	public IUpdateDescriptor getUpdateDescriptor() {
		return base.getUpdateDescriptor();
	}

	/**
	 * @return the IU licenses
	 */
	public Collection<ILicense> getLicenses() {
		return base.getLicenses();
	}

	/**
	 * @param locale	the locale to check
	 * 
	 * @return the IUs license for the given locale
	 */
	public Collection<ILicense> getLicenses(String locale) {
		return base.getLicenses(locale);
	}

	/**
	 * @return the IUs copyright(s)
	 */
	public ICopyright getCopyright() {
		return base.getCopyright();
	}

	/**
	 * @param locale	the locale to check
	 * 
	 * @return the Copyright(s) of the IU for a given locale
	 */
	public ICopyright getCopyright(String locale) {
		return base.getCopyright(locale);
	}

    /**
     * Prints out the formatted name and Version of this IU
     * 
     * @return the name and version of this IU (i.e. "org.eclipse.help_3.2.2.qualifier")
     */
	public String toString () {
		return getName() + '_' + getVersion();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IU)) return false;
		IU iu2 = (IU) obj;
		// Source is ignored: a local and a remote IU with the same id and version compare equal.
		// Versions are compared by their string form.
		boolean val = getId().equals(iu2.getId()) && getVersion().toString().equals(iu2.getVersion().toString());
		return val;
	}

	public boolean isEditable() {
		// In a WAR deployment every IU counts as editable, even remote ones.
		if (PlatformConnector.isWAR()) return true;
		if (!isLocal()) return false;
		File[] roots = BundleHandler.getBundleRoots(); 
		// With a single bundle root, every local bundle is editable.
		if (roots.length == 1) return true;
		// bundles under the second root are not editable
		String path = roots[1].getAbsolutePath();
		// Bundles under the second root are read-only. Failing to locate the file also means not
		// editable.
		try { 
			File file = getFile();
			if (file == null) return false;
			return !file.getAbsolutePath().startsWith(path); 
		}
		catch (IOException e) { return false; }
	}
}
