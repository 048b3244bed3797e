package com.ibm.ccl.help.p2connector.compare;

import com.ibm.ccl.help.p2connector.Activator;
import com.ibm.ccl.help.p2connector.Messages;
import com.ibm.ccl.help.p2connector.P2Informant;
import com.ibm.ccl.help.p2connector.repository.VersionComparator;

import java.net.URI;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * CompareHandler does the work of reading a given remote category from a given remote update
 * site and compares the version to the local installed packages in the same category, using
 * the information obtained, allows a client implementation of ICompareListener to listen for
 * more information.
 */
public class CompareHandler 
{
	/**
	 * @param remoteURI to retrieve bundle metadata from
	 * @param monitor to monitor the process
	 * @param listener to report information to
	 */
	public static IStatus compare(URI remoteURI, IProgressMonitor monitor, ICompareListener listener) 
	{
		// A null monitor is replaced, but listener must be non-null since it is always called in
		// finally.
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		try
		{
			monitor.beginTask(Messages.getString("ComparingVersions"), 1000);
			
			// Get all the categories from the local profile
			ArrayList localCategories = P2Informant.getCategories();
			// Get all the categories from the remote URI
			ArrayList remoteCategories = P2Informant.getCategories(remoteURI, true);
			
			// Do we have any categories in common?
			boolean moveForward = false;
			// If no local category appears remotely, the method returns OK without loading any
			// repository.
			for (int c = 0; c < localCategories.size(); c++)
			{
				if (remoteCategories.contains(localCategories.get(c)))
				{
					moveForward = true;
					break;
				}
			}
			
			// Short cut...
			if (moveForward == false)
				return Activator.OK_STATUS;
			
			// For each local category compare those packages
			for (int l = 0; l < localCategories.size(); l++)
			{
				String currentCategory = (String)localCategories.get(l);
				ArrayList category = new ArrayList();
				category.add(currentCategory);
				
				// Query local & remote for units in this category
				IInstallableUnit[] units1 = P2Informant.getLocalIUs(category, new SubProgressMonitor(monitor, 50));
				IInstallableUnit[] units2 = P2Informant.getRemoteIUs(remoteURI, category, new SubProgressMonitor(monitor, 50));
				
				// Compare the units, report to listener
				compareUnits(units1, units2, remoteURI, currentCategory, listener);
			}
		}
		catch (CoreException ce)
		{
			// A CoreException's status is returned unchanged. Any other exception is wrapped as an
			// ERROR status.
			return ce.getStatus();
		}
		catch (Exception e)
		{
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", e.getLocalizedMessage(), e);
		}
		finally
		{
			// Runs on every exit, including the early OK return and errors, so the listener always
			// gets compareComplete.
			monitor.done();
			listener.compareComplete();
		}
		
		return Activator.OK_STATUS;
	}
	
	/**
	 * Typical double-loop, compare versions for same packages, report those that don't match
	 * 
	 * @param units1 local IUs
	 * @param units2 remote IUs
	 * @param listener to send info about failed matches
	 */
	private static void compareUnits(IInstallableUnit[] units1, IInstallableUnit[] units2, URI remoteURI, String category, ICompareListener listener)
	{
		// Compare the units
		for (int u1 = 0; u1 < units1.length; u1++)
		{
			for (int u2 = 0; u2 < units2.length; u2++)
			{
				// Are the IDs the same?
				if (units1[u1].getId().equals(units2[u2].getId()))
				{
					// ... if the remote one is greater, fire notify listeners
					if (VersionComparator.isGreaterThan(units2[u2], units1[u1]))
					{
						listener.versionMismatch(units2[u2].getId(), units2[u2].getVersion().toString(), remoteURI, category);
					}
					// ... if the local one is greater, fire notify listeners
					else if (VersionComparator.isGreaterThan(units1[u1], units2[u2]))
					{
						listener.versionMismatch(units1[u1].getId(), units1[u1].getVersion().toString(), remoteURI, category);
					}
					// Only the first remote unit with the same id is compared for each local unit.
					break;
				}
			}
		}
	}
}
