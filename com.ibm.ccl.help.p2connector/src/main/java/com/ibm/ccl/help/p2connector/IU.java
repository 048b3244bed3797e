/*
 * Wraps a p2 installable unit together with the queryable it was found in, passing every
 * IInstallableUnit method through to the wrapped unit while adding disk location, resource
 * reading, UA delivery property editing, deletion and category lookup. Whether the unit is local
 * decides most paths. A unit from a profile is local: it resolves to a bundle jar or directory
 * through BundleHandler and reads its category from uadelivery.properties. Any other unit is
 * treated as coming from a metadata repository and finds its category in that repository's
 * site.xml. Name, category and dependents are computed lazily and cached in fields, so later
 * changes to the source are not seen.
 */
package com.ibm.ccl.help.p2connector;

import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.ic.SiteCategory;
import com.ibm.ut.help.common.ic.SiteFeature;
import com.ibm.ut.help.common.ic.SiteXMLParser;
import com.ibm.ut.help.common.io.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * The IU object is essentially a wrapper for the IInstallableUnit from the p2
 * APIs. This object implements IInstallableUnit so it can be used anywhere that
 * class is commonly work with. It simply adds some additional APIs for things
 * like resolving the location on disk of a IU. In addition, it creates a
 * category string that corresponds to the metadata from the matching UA plugin.
 * 
 * 
 */
public class IU implements IInstallableUnit {
	// this is a list of IUs that satisfy the requirements of this IU
	private List<IU> dependents = null;
	// this is the underlying p2 IU from the Runtime API
	private IInstallableUnit base;
	// this is the given Name of this IU
	private String name = null;
	// this is the IQueryable that this IU came from, it might be an IProfile
	// from the "Installed Software" or it might be a IMetadataRepository
	private IQueryable<IInstallableUnit> source;
	// this is the "Category" (according to the UA taxonomy) for this IU
	private String category = null;

	/**
	 * Constructor that takes as arguments the base {@link IInstallableUnit} and
	 * the {@link IQueryable} where it was found.
	 * 
	 * @param base
	 * @param source
	 */
	public IU(IInstallableUnit base, IQueryable<IInstallableUnit> source) {
		// The type of source decides isLocal. An IProfile makes the unit local; anything else,
		// such as a metadata repository, makes it remote.
		this.base = base;
		this.source = source;
	}

	/**
	 * Returns the relative path to the {@link File} that corresponds to this
	 * {@link IU}
	 * 
	 * @return
	 * @throws java.io.IOException
	 */
	public String getRelativePath() throws IOException {
		// Worked example: id a.b.feature.group with a version printing as 1.0.0 is a feature, and
		// getName gives a.b, so the result is features/a.b_1.0.0.jar. Non-feature ids go under
		// plugins/ instead.
		if (!isLocal())
			throw new IOException("Resource is not local.");
		return (isFeature() ? "features/" : "plugins/") + getName() + '_'
				+ getVersion() + ".jar";
	}

	/**
	 * Returns the {@link File} that corresponds to this IU
	 * 
	 * @return
	 * @throws java.io.IOException
	 */
	public File getFile() throws IOException {
		if (!isLocal())
			throw new IOException("Resource is not local.");
		// Both getResource and delete treat a null result from BundleHandler as meaning there is
		// no bundle on disk.
		return BundleHandler.getLocalBundleLocation(getRelativePath());
	}

	/**
	 * Returns the {@link InputStream} that corresponds to a give file from this
	 * IU. Some IUs have files inside that need to be presented to the user.
	 * 
	 * @param path
	 * @return
	 * @throws java.io.IOException
	 */
	public InputStream getResource(String path) throws IOException {
		File bundle = getFile();
		if (bundle == null)
			return null;
		// An exploded bundle directory is read straight from the file system. A missing file
		// yields null rather than an exception.
		if (bundle.isDirectory()) {
			File resource = new File(bundle, path);
			return resource.exists() ? new FileInputStream(resource) : null;
		}
		// A packed bundle is opened as a jar. If the entry is absent, the jar is closed and null
		// is returned. On success the jar stays open until the returned stream is closed.
		JarFile jar = new JarFile(bundle);
		ZipEntry entry = jar.getEntry(path);
		if (entry == null) {
			jar.close();
			return null;
		}
		return new FilterInputStream(jar.getInputStream(entry)) {
			public void close() throws IOException {
				super.close();
				jar.close();
			}
		};
	}

	/**
	 * Returns the URL for the site.xml file that corresponds to the repository
	 * that this IU is located in.
	 * 
	 * @return
	 * @throws java.io.IOException
	 */
	public URL getSiteXML() throws IOException {
		// The cast assumes a remote unit and throws ClassCastException when the source is a
		// profile. getCategory calls this method only when isLocal is false.
		IMetadataRepository repo = (IMetadataRepository) source;
		String sitexml = repo.getLocation().toURL().toString();
		// The trailing slash matters. A location file:/repo becomes file:/repo/site.xml; without
		// the slash it would become file:/reposite.xml.
		if (!sitexml.endsWith("/"))
			sitexml += "/";
		return new URL(sitexml + "site.xml");
	}

	/**
	 * This method will edit the contents of a features UA delivery properties
	 * file so it matches the params.
	 * 
	 * @param props
	 * @throws java.io.IOException
	 */
	public void setUADeliveryProperties(Properties props) throws IOException {
		File file = getFile();
		File dir = file;
		// A packed jar is extracted into a sibling directory named after the jar minus its
		// extension, for example x_1.0.0.jar into x_1.0.0, so the properties can be written as a
		// plain file.
		if (!file.isDirectory()) {
			dir = new File(file.getParentFile(), file.getName().substring(0,
					file.getName().lastIndexOf(".")));
			JarHandler.extractJar(file, dir);
		}
		File uaprops = new File(dir, "uadelivery.properties");
		if (!uaprops.exists()) {
			uaprops.createNewFile();
		}
		// The stream truncates the file, so any keys not present in props are lost rather than
		// merged.
		FileOutputStream out = new FileOutputStream(uaprops);
		props.store(out, "# Dynamically Generated UA Delivery Props file");
		out.close();

		// remove the feature jar and replace it with the exploded directory
		// we just edited
		if (file != dir) {
			// dir differs from file only when a jar was extracted. The jar is rebuilt from the
			// edited directory before that directory is scheduled for removal, because the rebuild
			// reads from it.
			file.delete();
			file.createNewFile();
			FileOutputStream jarOut = new FileOutputStream(file);
			JarHandler.writeNewJarOut(dir, jarOut);
			jarOut.close();
			FileHandler.deleteASAP(dir);
		}
	}

	/**
	 * 
	 * this will mark the IU for deletion.
	 * 
	 * @throws java.io.IOException
	 */
	public void delete() throws IOException {
		// Units that are not editable are skipped silently. Otherwise the bundle goes to
		// FileHandler.deleteASAP rather than being deleted on the spot.
		if (!this.isEditable())
			return;
		File file = getFile();
		if (file != null) {
			FileHandler.deleteASAP(file);
		}
	}

	/**
	 * This method will return the UA Delivery props that correspond to the
	 * feature listed in the IU
	 * 
	 * @return
	 * @throws java.io.IOException
	 */
	public Properties getUADeliveryProperties() throws IOException {
		// Returns empty Properties when the bundle has no uadelivery.properties entry or no file
		// is found.
		Properties props = new Properties();
		InputStream propStream = getResource("uadelivery.properties");
		if (propStream != null) {
			try {
				props.load(propStream);
			} finally {
				propStream.close();
			}
		}
		return props;
	}

	/**
	 * Returns true if this IU is part of a UA update: for local IUs when the
	 * UA delivery props set "includeInUpdate" to true, otherwise when a
	 * category can be found for it.
	 * 
	 * @return
	 */
	public boolean isUAUpdate() {
		// In the local branch the cached category is also refreshed from the props, mapped through
		// CategoryManager, so a later getCategory returns it without reading the file again.
		if (this.isLocal()) {
			try {
				Properties props = getUADeliveryProperties();
				category = props.getProperty("category") == null ? null
						: CategoryManager.getMappedCategory(props.getProperty(
								"category").trim());
				// Only a case-insensitive "true" counts. A value such as "yes", or a missing key,
				// gives false.
				if (props.getProperty("includeInUpdate") != null
						&& props.getProperty("includeInUpdate").equalsIgnoreCase(
								"true"))
					return true;
				else
					return false;
			} catch (IOException e) {
				// A read failure is reported and treated as not being part of an update.
				e.printStackTrace();
				return false;
			}
		} else {
			// getCategory falls back to the unit name, so a remote unit counts as an update unless
			// reading site.xml throws an IOException.
			if (this.getCategory() != null)
				return true;
			else
				return false;
		}
	}

	/**
	 * This method will return the "category" for this IU
	 * 
	 * @return
	 */
	public String getCategory() {
		// A null result is never cached as a miss. Each call for a unit without a category repeats
		// the site.xml parse or the property read.
		if (category == null) {
			if (!isLocal()) {
				try {
					// Every category in site.xml is searched for a feature whose name equals
					// either the raw id (a.b.feature.group) or the stripped name (a.b). The first
					// match wins, and its category name is mapped through CategoryManager.
					SiteXMLParser parser = SiteXMLParser.parse(getSiteXML());
					List<SiteCategory> categories = parser.getCategories();
					for (int c = 0; c < categories.size(); c++) {
						SiteCategory sc = categories.get(c);
						List<SiteFeature> features = sc.getFeatures();
						for (int f = 0; f < features.size(); f++) {
							SiteFeature sf = features.get(f);
							if (sf.getName().equals(getId())
									|| sf.getName().equals(getName())) {
								category = CategoryManager.getMappedCategory(sc
										.getName());
								return category;
							}
						}
					}
					// When no site category lists this unit, the stripped name itself becomes the
					// category.
					if (category == null) {
						category = getName();
					}
				} catch (IOException e) {
					// On a read failure category stays null, so the next call tries the lookup
					// again.
					e.printStackTrace();
				}
			} else {
				try {
					// Local units take the trimmed category property. If the property is absent,
					// the category stays null.
					Properties props = getUADeliveryProperties();
					category = props.getProperty("category") == null ? null
							: CategoryManager.getMappedCategory(props.getProperty(
									"category").trim());
				} catch (IOException e) {
					// we don't care if we couldn't parse the UA props
				}
			}
		}
		return category;
	}

	/**
	 * This method will return the actual IInstallableUnit object that was
	 * passed to the constructor.
	 * 
	 * @return
	 */
	public IInstallableUnit getBase() {
		return base;
	}

	/**
	 * This method will return true if the source of this IU is an instance of
	 * IProfile, since that means it was located locally
	 * 
	 * @return
	 */
	public boolean isLocal() {
		// A null source is not an IProfile, so it counts as remote.
		return source instanceof IProfile;
	}

	/**
	 * This Method will return the id of the IU
	 * 
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getId()
	 */
	public String getId() {
		return base.getId();
	}

	/**
	 * This method will return a processed Name of the IU, since the name often
	 * comes formated with a .group or .feature in the name.
	 * 
	 * @return
	 */
	public String getName() {
		// The result is cached after the first call. Only the known suffixes are stripped, for
		// example a.b.feature.jar becomes a.b. Ids without either suffix are returned unchanged.
		if (name != null)
			return name;
		name = getId();
		if (name.endsWith(".feature.jar"))
			name = name.substring(0, name.lastIndexOf(".feature.jar"));
		if (name.endsWith(".feature.group"))
			name = name.substring(0, name.lastIndexOf(".feature.group"));
		return name;
	}

	/**
	 * This method will return a list of all other IUs (from the same source) that
	 * satisfy a requirement of this IU.
	 * 
	 * 
	 * @return
	 */
	public List<IU> getDependentList() {
		// Cached on the first call, so the list reflects the source's units at that moment. A unit
		// is added once for each requirement it satisfies, so duplicates can occur. This unit is
		// included too if it satisfies one of its own requirements.
		if (dependents != null)
			return dependents;
		List<IU> list = new ArrayList<IU>();
		List<IU> ius = IUManager.getIUs(source);
		for (int i = 0; i < ius.size(); i++) {
			// A new requirement iterator is needed for each candidate because an iterator can be
			// walked only once.
			Iterator<IRequirement> reqs = getRequirements().iterator();
			while (reqs.hasNext()) {
				if (ius.get(i).satisfies(reqs.next())) {
					list.add(ius.get(i));
				}
			}
		}
		dependents = list;
		return list;
	}

	/**
	 * This method will return an array of all other IUs (from the same source) that
	 * satisfy a requirement of this IU.
	 * 
	 * @return
	 */
	public IU[] getDependents() {
		List<IU> list = getDependentList();
		// Each call returns a new array copied from the cached list.
		return list.toArray(new IU[list.size()]);
	}

	/**
	 * This method returns true if the input is an IU that has a direct link to
	 * this IU.
	 * 
	 * @param iu
	 * @return
	 */
	public boolean hasDependent(IU iu) {
		// The match uses IU.equals, so a different instance with the same id and version counts as
		// a dependent.
		IU[] kids = getDependents();
		for (int k = 0; k < kids.length; k++) {
			if (kids[k].equals(iu))
				return true;
		}
		return false;
	}

	/**
	 * This method will return true if the candidate IU can be found amongst the
	 * requirementof the parent IU
	 * 
	 * @param candidate
	 * @param parent
	 * @return
	 */
	private static boolean satisfies(IInstallableUnit candidate,
			IInstallableUnit parent) {
		Iterator<IRequirement> reqs = parent.getRequirements().iterator();
		while (reqs.hasNext()) {
			if (candidate.satisfies(reqs.next()))
				return true;
		}
		return false;
	}

	/**
	 * This method will return the {@link Version} object representing the
	 * version of this IU
	 * 
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getVersion()
	 */
	public Version getVersion() {
		// Passed straight to the wrapped unit. The same holds for the IInstallableUnit methods
		// below, which add no caching or name processing.
		return base.getVersion();
	}

	/**
	 * @param o
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#compareTo(org.eclipse.equinox.p2.metadata.IInstallableUnit)
	 */
	public int compareTo(IInstallableUnit o) {
		return base.compareTo(o);
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getArtifacts()
	 */
	public Collection<IArtifactKey> getArtifacts() {
		return base.getArtifacts();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getFilter()
	 */
	public IMatchExpression<IInstallableUnit> getFilter() {
		return base.getFilter();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getFragments()
	 */
	public Collection<IInstallableUnitFragment> getFragments() {
		return base.getFragments();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getProperties()
	 */
	public Map<String, String> getProperties() {
		return base.getProperties();
	}

	/**
	 * @param key
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getProperty(java.lang.String)
	 */
	public String getProperty(String key) {
		return base.getProperty(key);
	}

	/**
	 * @param key
	 * @param locale
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getProperty(java.lang.String,
	 *      java.lang.String)
	 */
	public String getProperty(String key, String locale) {
		return base.getProperty(key, locale);
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getProvidedCapabilities()
	 */
	public Collection<IProvidedCapability> getProvidedCapabilities() {
		return base.getProvidedCapabilities();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getRequirements()
	 */
	public Collection<IRequirement> getRequirements() {
		return base.getRequirements();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getMetaRequirements()
	 */
	public Collection<IRequirement> getMetaRequirements() {
		return base.getMetaRequirements();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getTouchpointData()
	 */
	public Collection<ITouchpointData> getTouchpointData() {
		return base.getTouchpointData();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getTouchpointType()
	 */
	public ITouchpointType getTouchpointType() {
		return base.getTouchpointType();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#isResolved()
	 */
	public boolean isResolved() {
		return base.isResolved();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#isSingleton()
	 */
	public boolean isSingleton() {
		return base.isSingleton();
	}

	/**
	 * This method will return true if the base IU is determined to be a
	 * feature, and not all IUs are features.
	 * 
	 * @return
	 */
	public boolean isFeature() {
		// Decided only from the id suffix, not from unit properties. The result chooses features/
		// over plugins/ in getRelativePath.
		if (base.getId().endsWith(".feature.jar")
				|| base.getId().endsWith(".feature.group"))
			return true;
		else
			return false;
	}

	/**
	 * @param candidate
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#satisfies(org.eclipse.equinox.p2.metadata.IRequirement)
	 */
	public boolean satisfies(IRequirement candidate) {
		return base.satisfies(candidate);
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#unresolved()
	 */
	public IInstallableUnit unresolved() {
		return base.unresolved();
	}

	/**
	 * @return
	 * @see org.eclipse.equinox.p2.metadata.IInstallableUnit#getUpdateDescriptor()
	 */
	public IUpdateDescriptor getUpdateDescriptor() {
		return base.getUpdateDescriptor();
	}

	/**
	 * @return
	 */
	public Collection<ILicense> getLicenses() {
		return base.getLicenses();
	}

	/**
	 * @param locale
	 * @return
	 */
	public Collection<ILicense> getLicenses(String locale) {
		return base.getLicenses(locale);
	}

	/**
	 * @return
	 */
	public ICopyright getCopyright() {
		return base.getCopyright();
	}

	/**
	 * @param locale
	 * @return
	 */
	public ICopyright getCopyright(String locale) {
		return base.getCopyright(locale);
	}

	/**
	 * this method will return a string of the form: <BR>
	 * <Name>_<Version String>
	 * 
	 * @return
	 */
	public String toString() {
		// For example a.b_1.0.0 for id a.b.feature.group at 1.0.0, which matches the file name
		// stem built by getRelativePath.
		return getName() + '_' + getVersion();
	}

	/**
	 * Compares two IUs by their id and version, for now.
	 * 
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
		// Versions are compared by their string form, but ids are compared raw. So
		// a.b.feature.group and a.b.feature.jar are unequal even though getName gives a.b for
		// both.
		if (!(obj instanceof IU))
			return false;
		IU iu2 = (IU) obj;
		return this.getId().equals(iu2.getId())
				&& this.getVersion().toString().equals(
						iu2.getVersion().toString());
	}
	
	/**
	 * this is a convenience method to tell you if the IU can be edited by this
	 * application. This is most commonly used from the UI to decide whether or
	 * not to locate a particular UI component.
	 * 
	 * @return
	 */
	public boolean isEditable() {
		// In a WAR deployment every unit is editable, remote ones included. Otherwise only local
		// units qualify. With a single bundle root every local unit is editable; with more roots,
		// a unit is editable only when its file lies outside the second root.
		if (PlatformConnector.isWAR())
			return true;
		if (!isLocal())
			return false;
		File[] roots = BundleHandler.getBundleRoots();
		if (roots.length == 1)
			return true;
		// This is a plain prefix test on absolute paths. With a second root /base, a file
		// /base/plugins/a_1.jar is not editable.
		String path = roots[1].getAbsolutePath();
		try {
			File file = getFile();
			if (file == null)
				return false;
			else
				return !file.getAbsolutePath().startsWith(path);
		} catch (IOException e) {
			// A unit whose file cannot be resolved counts as not editable.
			return false;
		}
	}

}
