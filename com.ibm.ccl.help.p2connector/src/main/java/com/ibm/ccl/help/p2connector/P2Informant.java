package com.ibm.ccl.help.p2connector;

import com.ibm.ccl.help.p2connector.util.URIUtil;
import com.ibm.ut.help.common.ic.SiteCategory;
import com.ibm.ut.help.common.ic.SiteXMLParser;
import com.ibm.ut.help.common.io.FileHandler;
import com.ibm.ut.help.common.prefs.Preferences;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * This class informs the caller about various p2 details, such as what bundles
 *  are already installed, the Eclipse p2 data area, etc.
 * 
 */
public class P2Informant {

    /**
     * Determine whether a bundle has already been installed.
     * @param bundleID
     * 		the bundle to be checked
     * @param monitor
     * 		a progress monitor
     * @param locale
     * 		the locale to be used
     * @return
     * 		true if the bundle is installed
     * @throws CoreException
     */
    public static boolean isBundleInstalled(String bundleID, IProgressMonitor monitor, Locale locale) throws CoreException {
        // All 1000 ticks go to the profile query below. The loop afterwards reports no progress.
        monitor.beginTask(Messages.getStringFormat("findingBundle", bundleID, locale), 1000);
        /*
         * Query the profile for any installable units with this ID
         */
        IProfile profile = loadProfile(locale);
        // The query returns every unit in the profile. Matching by ID happens below, after feature
        // suffixes are stripped.
        IQueryResult<IInstallableUnit> result = profile.query(QueryUtil.ALL_UNITS, new SubProgressMonitor(monitor, 1000));

        /*
         * Iterate over the results and look for a matching ID
         */
        Iterator<IInstallableUnit> it = result.iterator();
        while (it.hasNext()) {

            IInstallableUnit iu = it.next();
            String id = iu.getId();
            // Feature units carry a suffix after the feature ID. ".feature.jar" is stripped before
            // ".feature.group", so "x.feature.group" and "x.feature.jar" both compare as "x". Only
            // a suffix at the very end is removed.
            if (id.endsWith(".feature.jar")) {
                id = id.substring(0, id.lastIndexOf(".feature.jar"));
            }
            if (id.endsWith(".feature.group")) {
                id = id.substring(0, id.lastIndexOf(".feature.group"));
            }
            // This returns on the first unit whose ID matches after stripping. The version is not
            // compared.
            if (id.equals(bundleID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the installable units related to a set of features.
     * @param source
     * 		the metadata repository to query
     * @param featureIDs
     * 		the set of feature IDs
     * @param monitor
     * 		a progress monitor
     * @return
     * 		an array of IInstallableUnits
     * @throws CoreException
     */
    private static IInstallableUnit[] getIUs(IQueryable source, ArrayList featureIDs, IProgressMonitor monitor, Locale locale) throws CoreException {
        ArrayList<IInstallableUnit> bundles = new ArrayList<IInstallableUnit>();
        try {
            // The repository query gets 200 of the 1000 ticks.
            monitor.beginTask(Messages.getString("findingBundles", locale), 1000);
            ArrayList<IInstallableUnit> features = new ArrayList<IInstallableUnit>();
            IQueryResult<IInstallableUnit> result = source.query(QueryUtil.ALL_UNITS, new SubProgressMonitor(monitor, 200));
            Iterator<IInstallableUnit> it = result.iterator();
            while (it.hasNext()) {
                IInstallableUnit iu = it.next();
                String id = iu.getId();

                // Suffixes are stripped the same way as in isBundleInstalled, so a feature ID
                // given without a suffix matches its group and jar units.
                if (id.endsWith(".feature.jar")) {
                    id = id.substring(0, id.lastIndexOf(".feature.jar"));
                }
                if (id.endsWith(".feature.group")) {
                    id = id.substring(0, id.lastIndexOf(".feature.group"));
                }

                // A matched feature is kept both as a result and as a parent whose requirements
                // are checked in the second pass.
                if (featureIDs.contains(id)) {
                    bundles.add(iu);
                    features.add(iu);
                }
            }
            // This second pass over the same query result adds units that satisfy a requirement of
            // a matched feature. Only direct requirements count; units needed by those units are
            // not followed.
            it = result.iterator();
            while(it.hasNext()) {
                IInstallableUnit iu = it.next();
                for (int f=0;f<features.size();f++) {
                    if (satisfies(iu, features.get(f))) {
                        bundles.add(iu);
                        // The break stops a unit required by several matched features from being
                        // added once per feature.
                        break;
                    }
                }
            }
        } finally {
            monitor.done();
        }
        return bundles.toArray(new IInstallableUnit[bundles.size()]);
    }

    /**
     * Determine whether a bundle is required by another.
     * @param iu
     * 		the bundle to check
     * @param parent
     * 		the bundle expected to be the parent
     * @return
     * 		true if iu is required by parent
     */
    private static boolean satisfies(IInstallableUnit iu, IInstallableUnit parent) {
        Iterator<IRequirement> it = parent.getRequirements().iterator();
        while (it.hasNext()) {
            IRequirement requirement = it.next();
            // One satisfied requirement of the parent is enough, whichever requirement it is.
            if (iu.satisfies(requirement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of all categories provided by a site.
     * @param siteURI
     * 		the URI of the site to check
     * @param includeNL
     * 		true if NL bundles should be included
     * @return
     * 		a list of category names
     * @throws CoreException
     */
    public static List getCategories(URI siteURI, boolean includeNL) throws CoreException {
        try {
            URI sitexmlURI = URIUtil.ensureSiteXML(siteURI);
            SiteXMLParser parser = SiteXMLParser.parse(sitexmlURI.toURL());
            List<SiteCategory> categories = parser.getCategories();
            if (!includeNL) {
                for (int c=0;c<categories.size();c++) {
                    if (categories.get(c).isTranslation()) {
                        // Stepping c back makes the element that moved into slot c after the
                        // removal get checked next.
                        categories.remove(c--);
                    }
                }
            }

            List categoryNames = new ArrayList();
            for (int c=0;c<categories.size();c++) {
                categoryNames.add(categories.get(c).getName());
            }

            return categoryNames;
        }  catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", "Could not parse site.xml: " + siteURI, e));
        }
    }

    /**
     * Load a metadata repository from a URI.
     * @param repositoryURI
     * 		the URI to check
     * @param monitor
     * 		a progress monitor, can be null
     * @return
     * 		the requested repository
     * @throws CoreException
     */
    public static IMetadataRepository loadRepository(URI repositoryURI, IProgressMonitor monitor, Locale locale) throws CoreException {
        // Callers may pass null, and the subTask and load calls below still get a monitor.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.subTask(Messages.getStringFormat("loadRepository", repositoryURI.toString(), locale));
        IMetadataRepositoryManager manager = (IMetadataRepositoryManager)getService(IMetadataRepositoryManager.SERVICE_NAME);
        if (manager == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", MessageFormat.format(Messages.getString("MetadataRepoManagerLoadError", locale), repositoryURI.toString())));
        }
        IMetadataRepository metadataRepo = null;
        try {
            // If the load fails, a refresh is tried once before giving up.
            metadataRepo = manager.loadRepository(repositoryURI, monitor);
        } catch (ProvisionException e) {
            try {
                metadataRepo = manager.refreshRepository(repositoryURI, monitor);
            } catch (ProvisionException e2) {
                // The repository is removed before the error is thrown, so a failed attempt is not
                // left with the manager.
                manager.removeRepository(repositoryURI);
                throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", e2.getMessage(), e2));
            }
        }
        // The repository is removed from the manager even on success. The loaded repository object
        // is still returned to the caller.
        manager.removeRepository(repositoryURI);
        return metadataRepo;

    }

    /**
     * Get the currently loaded profile
     * 
     * @return the current profile
     */
    public static IProfile loadProfile(Locale locale) throws CoreException {
        IProfileRegistry profileRegistry = (IProfileRegistry)getService(IProfileRegistry.SERVICE_NAME);
        if (profileRegistry == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("ProfileRegistryLoadError", locale)));
        }
        // The profile from P2Agent.profileID is tried first, then "SDKProfile". Only when both are
        // missing is an error thrown.
        IProfile profile = profileRegistry.getProfile(P2Agent.profileID);
        if (profile == null) {
            profile = profileRegistry.getProfile("SDKProfile");
        }
        if (profile == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("ProfileLoadError", locale)));
        }
        return profile;
    }

    /**
     * Get a service based on a key.
     * @param service
     * 		the key for the service
     * @return
     * 		the service or null
     */
    public static Object getService(String service) {
        // This returns null when no provisioning agent is registered. loadRepository and
        // loadProfile turn that null into a CoreException.
        IProvisioningAgent agent = (IProvisioningAgent)ServiceHelper.getService(Activator.getContext(), IProvisioningAgent.SERVICE_NAME);
        if (agent == null) {
            return null;
        }
        return agent.getService(service);

    }

    /**
     * Get a list of install units that failed to install. This is determined by
     * searching the set of IUs in the given list for packages that are not found
     * in the current profile.
     * 
     * @param ius
     *            a list of IUs which were intended to be installed
     * @return a list of IUs that failed to install
     * @throws CoreException
     */
    public static List<IU> getFailedIUs(List<IU> ius, Locale locale) throws CoreException {
        List<IU> failedIUs = new ArrayList<IU>();
        List<IU> currentIUs = IUManager.getIUs(P2Informant.loadProfile(locale));
        for (int i = 0; i < ius.size(); i++) {
            boolean installed = false;
            for (int c = 0; c < currentIUs.size(); c++) {
                // A unit counts as installed only if both ID and version match. The same ID at
                // another version is reported as failed.
                if (ius.get(i).getId().equals(currentIUs.get(c).getId()) && (ius.get(i).getVersion().equals(currentIUs.get(c).getVersion()))) {
                    installed = true;
                }

            }
            if (!installed) {
                if (Preferences.isDebug()) {
                    System.out.println("Failed: " + ius.get(i));
                }
                failedIUs.add(ius.get(i));
            }
        }
        return failedIUs;
    }

    /**
     * Get the location of the p2 data area. This can be used to open file
     * output streams to the data area. This should not be used in cases where
     * the p2 storage can be done entirely using IU properties.
     * @return the p2 data area, or null if it is not set
     */
    public static File getP2DataArea() {
        // Null is returned when the system property is unset. Otherwise the path goes through
        // FileHandler.resolvePath before a File is made.
        String p2data = System.getProperty("eclipse.p2.data.area"); //$NON-NLS-1$
        if (p2data == null) {
            return null;
        }
        return new File(FileHandler.resolvePath(p2data));

    }

}
