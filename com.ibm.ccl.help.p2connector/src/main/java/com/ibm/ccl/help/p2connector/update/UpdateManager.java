package com.ibm.ccl.help.p2connector.update;

import com.ibm.ccl.help.p2connector.IU;
import com.ibm.ccl.help.p2connector.IUManager;
import com.ibm.ccl.help.p2connector.P2Informant;
import com.ibm.ccl.help.p2connector.util.URIUtil;
import com.ibm.ut.help.common.ic.SiteCategory;
import com.ibm.ut.help.common.ic.SiteXMLParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class UpdateManager
{
    /**
     * Check whether a category has updates in the specified repository.
     * 
     * @param category A category name.
     * @param repositoryURI The repository to be tested.
     * @param locale The locale for which this test is being run.
     * @param monitor A progress monitor; currently not used.
     * @return True if there are updates to the category in the provided
     *          repository; false otherwise.
     */
    public static boolean hasUpdates(String category, URI repositoryURI, Locale locale, IProgressMonitor monitor)
            throws CoreException, MalformedURLException, IOException
    {
        // Check the site.xml to see if the provided category is available here.
        URL siteXML = new URL(URIUtil.ensureSiteXML(repositoryURI.toString()));
        // The category check comes first, so the profile and repository are not loaded when the
        // site does not list the category.
        SiteXMLParser parser = SiteXMLParser.parse(siteXML);
        List<SiteCategory> categories = parser.getCategories();
        boolean catExists = false;

        for (int c = 0; c < categories.size(); c++)
        {
            // Exact, case-sensitive name match.
            if (categories.get(c).getName().equals(category))
            {
                catExists = true;
                break;
            }
        }

        // The repository in question does not offer updates to the category.
        if (!catExists)
        {
            return false;
        }

        List<String> cats = new ArrayList<String>();
        cats.add(category);

        List<IU> localIUs = IUManager.getCategorizedIUs(P2Informant.loadProfile(locale), cats);
        IMetadataRepository repo = P2Informant.loadRepository(repositoryURI, new NullProgressMonitor(), locale);
        List<IU> remoteIUs = IUManager.getCategorizedIUs(repo, cats);
        // Installed and remote IUs are paired by id. IUs present on only one side never count as
        // updates.
        for (int l = 0; l < localIUs.size(); l++)
        {
            for (int r = 0; r < remoteIUs.size(); r++)
            {
                if (localIUs.get(l).getId().equals(remoteIUs.get(r).getId()))
                {
                    if (hasUpdate(localIUs.get(l), remoteIUs.get(r)))
                    {
                        return true;
                    }
                    else
                    {
                        // Only the first remote IU with a matching id is compared. Later
                        // duplicates are not examined.
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when iuB or any same-named dependent, at any depth, has a newer version than
     * its counterpart in iuA. For example, A 1.0 and B 1.0, whose dependent x is 2.0 in A and 2.1
     * in B, gives true.
     */
    private static boolean hasUpdate(IU iuA, IU iuB)
    {
        // The second IU has a newer version than the first.
        if (iuA.getVersion().compareTo(iuB.getVersion()) < 0)
        {
            return true;
        }

        // Otherwise, let's compare the IUs' dependencies.
        IU[] aDependents = iuA.getDependents();
        IU[] bDependents = iuB.getDependents();

        if (aDependents.length != bDependents.length)
        {
            if (iuA.getVersion().compareTo(iuB.getVersion()) < 0)
            {
                return true;
            }
        }

        // Dependents are paired by name, not id. Those present on one side only are skipped, so
        // differing counts alone never return true.
        for (int a = 0; a < aDependents.length; a++)
        {
            for (int b = 0; b < bDependents.length; b++)
            {
                if (aDependents[a].getName().equals(bDependents[b].getName()))
                {
                    if (hasUpdate(aDependents[a], bDependents[b]))
                    {
                        return true;
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return false;
    }
}
