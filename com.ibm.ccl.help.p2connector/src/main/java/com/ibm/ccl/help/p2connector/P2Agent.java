/*
 * Connects help content to the p2 provisioning runtime. It builds in-memory metadata and artifact
 * repositories from installed feature units and writes them to caller-supplied streams. It
 * installs or removes units, chosen from a repository, from named categories or from the profile,
 * by building a change request, planning it and executing the plan. After a successful change it
 * marks top-level features for update, applies the configuration, optionally runs p2 garbage
 * collection in the background and fires a delayed content-change event. All members are static
 * and share the mutable profileID, which the background collector reads only when it runs.
 */
package com.ibm.ccl.help.p2connector;

import com.ibm.ccl.help.p2connector.repository.StreamArtifactRepository;
import com.ibm.ccl.help.p2connector.repository.StreamMetadataRepository;
import com.ibm.ut.help.common.event.ContentChangeEventManager;
import com.ibm.ut.help.common.prefs.Preferences;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.internal.p2.metadata.repository.URLMetadataRepository;
import org.eclipse.equinox.internal.p2.publisher.eclipse.FeatureParser;
import org.eclipse.equinox.internal.p2.updatesite.CategoryXMLAction;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.Publisher;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.equinox.p2.publisher.eclipse.Feature;
import org.eclipse.equinox.p2.publisher.eclipse.FeaturesAction;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.osgi.util.tracker.ServiceTracker;

public class P2Agent {
	/**
	 * Public and mutable; garbageCollect reads it on its own thread at run time, and setting it to
	 * null makes that thread return without collecting.
	 */
	public static String profileID = "profile"; //$NON-NLS-1$
	/**
	 * Operation codes passed to requestChange and forwarded to ContentChangeEventManager;
	 * requestChange treats any value other than ADD_IUS as a removal.
	 */
	public static final int ADD_IUS = 1;
	public static final int REMOVE_IUS = -1;

	private static final String SITEXML = "site.xml"; //$NON-NLS-1$

	/**
	 * Build p2 repository metadata and artifacts stored in memory from eclipse P2 support runtime
	 * (must be running OSGI by definition for that matter!!)
	 * @param categoryXML the URI pointing to the category.xml associated with the repository.
	 * @param metaRepoName an internal metadata repository name.
	 * @param artifactRepoName an internal artifact repository name
	 * @param metadataStream the stream to write the metadata xml to. Will not write to this stream if this parameter is null.
	 * @param artifactStream the stream to write the generated artifact to. Will not write to this stream if this parameter is null.
	 * @param locale
	 */
	public static void publishRepository(URI categoryXML, String metaRepoName, String artifactRepoName,
			OutputStream metadataStream, OutputStream artifactStream, IProgressMonitor monitor,Locale locale) throws Exception {
		// A null monitor is replaced so later progress calls need no null checks.
		if(monitor == null)
			monitor = new NullProgressMonitor();
		try{
			// Progress is 1000 units: 200 are reported once features and bundles are prepared, and
			// the publisher receives the remaining 800.
			monitor.beginTask(MessageFormat.format(Messages.getString("PublishingRepository",locale),metaRepoName), 1000); //$NON-NLS-1$
			// The provisioning agent comes from the OSGi service registry through the bundle
			// context, and both stream repositories below are built on it.
			IProvisioningAgent agent = (IProvisioningAgent)ServiceHelper.getService(Activator.getContext(), IProvisioningAgent.SERVICE_NAME);

			// instantiate repositories to use for publishing.  
			StreamArtifactRepository artifactRepo = new StreamArtifactRepository(agent, artifactRepoName, new URI("ram:/repositories"), null); //$NON-NLS-1$
			StreamMetadataRepository metadataRepo = new StreamMetadataRepository(agent, metaRepoName, URLMetadataRepository.class.getName(), "1", new URI("ram:/repositories"), "Streamed Metadata Repository", "p2connector",null); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$

			// set up info
			PublisherInfo info = new PublisherInfo();
			info.setArtifactRepository(artifactRepo);
			info.setMetadataRepository(metadataRepo);
			// A_PUBLISH together with A_INDEX makes the publisher store the artifacts it produces
			// in artifactRepo and index them, not just describe them in metadata.
			info.setArtifactOptions(IPublisherInfo.A_PUBLISH|IPublisherInfo.A_INDEX);


			// do feature processing
			List<IU> featureIUs = IUManager.getUAFeatureIUs(P2Informant.loadProfile(locale));
			List<IU> uaFeatureIUs = new ArrayList<IU>();

			for(int f=0; f<featureIUs.size(); f++){
				if(featureIUs.get(f).isUAUpdate()){
					uaFeatureIUs.add(featureIUs.get(f));
				}
			}

			List<BundleDescription> bundlesList = new ArrayList<BundleDescription>();

			Feature[] features = new Feature[uaFeatureIUs.size()];
			FeatureParser parser = new FeatureParser();
			// Each kept feature is parsed from its file, and its location is set to that file's
			// path so FeaturesAction can resolve the feature's contents.
			for(int f=0; f<features.length; f++){
				// parse features
				features[f] = parser.parse(uaFeatureIUs.get(f).getFile());
				features[f].setLocation(uaFeatureIUs.get(f).getFile().toString());

				IU[] dependents = uaFeatureIUs.get(f).getDependents();
				// Dependents become bundle descriptions; a null description is skipped, and the
				// contains check adds a bundle shared by two features only once. For example, if
				// features A and B both depend on X, the list gets X once.
				for(int d=0; d<dependents.length; d++){
					BundleDescription bundle = BundlesAction.createBundleDescription(dependents[d].getFile());
					if(bundle != null && !bundlesList.contains(bundle)){
						bundlesList.add(bundle);
					}
				}
			}
			BundleDescription[] bundles = bundlesList.toArray(new BundleDescription[bundlesList.size()]);

			// The actions run in the order listed: features, then bundles, then categories read
			// from categoryXML with the qualifier "category".
			IPublisherAction[] actions = new IPublisherAction[]{ 
					new FeaturesAction(features), 
					new BundlesAction(bundles), 
					new CategoryXMLAction(categoryXML,"category")}; //$NON-NLS-1$
			monitor.worked(200);
			Publisher publisher = new Publisher(info);
			publisher.publish(actions, new SubProgressMonitor(monitor,800));

			// Each stream is optional: a null stream only skips that write, and publishing has
			// already happened either way.
			if(metadataStream != null){
				metadataRepo.write(metadataStream);			
			}
			
			// Write artifact to the stream
			if(artifactStream != null) {
				artifactRepo.write(artifactStream);
			}
		}finally{
			// Runs even when publishing throws; the exception itself still propagates, because
			// this method declares throws Exception.
			monitor.done();
		}
	}

	/**
	 * Installs every unit found in the repository. A CoreException returns its own status, and any
	 * other exception becomes an ERROR status with code 2 after its stack trace is printed.
	 */
	public static IStatus installSite(URI repositoryURI,boolean includeNL, IProgressMonitor monitor,Locale locale){
		if(monitor == null)
			monitor = new NullProgressMonitor();
		IStatus status = Status.CANCEL_STATUS;
		try {
			monitor.beginTask(MessageFormat.format(Messages.getString("InstallingSite",locale),repositoryURI.toString()), 1000); //$NON-NLS-1$
			// The repository load takes 50 of the 1000 units and the change request takes 900.
			IMetadataRepository repo = P2Informant.loadRepository(repositoryURI,new SubProgressMonitor(monitor,50),locale);
			List<IU> ius = IUManager.getIUs(repo);
			status = requestChange(repo,ius,ADD_IUS,new SubProgressMonitor(monitor,900),locale);
		} catch (CoreException e) {
			return e.getStatus();
		}catch (Exception e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector",2, e.getMessage(),e); //$NON-NLS-1$
		} finally{
			monitor.done();
		}
		return status;
	}
	
	/**
	 * This method will update the given category contents from the repositoryURI
	 */
	public static IStatus update(String category, URI repositoryURI, IProgressMonitor monitor,Locale locale){
		// Replaces a category by removing it and then installing it again from repositoryURI.
		// Unlike the other entry points, monitor must not be null here, because beginTask is
		// called on it directly.
		monitor.beginTask("",200); //$NON-NLS-1$
		ArrayList<String> cats = new ArrayList<String>();
		cats.add(category);
		IStatus status = removeCategories(cats,new SubProgressMonitor(monitor,100),locale);
		// The removal's status is overwritten, so the caller receives only the install step's
		// status.
		status = installCategories(repositoryURI,cats,new SubProgressMonitor(monitor,100),locale);
		monitor.done();
		return status;
	}

	/**
	 * Installs IUs into the user profile. 
	 * 
	 * @param repositoryURI The location of the IUs to be installed.
	 * @param categoryList A list of <code>Strings</code> representing categories to be installed.
	 */
	public static IStatus installCategories(URI repositoryURI, List categoryList, IProgressMonitor monitor,Locale locale) {
		// Only the units of the listed categories are taken from the repository and handed to
		// requestChange as an ADD_IUS change.
		if(monitor == null)
			monitor = new NullProgressMonitor();
		IStatus result=Activator.OK_STATUS;
		try {
			monitor.beginTask(Messages.getString("InstallingCategories", locale),1000); //$NON-NLS-1$

			// Cancellation is checked before each step; the OperationCanceledException thrown here
			// is turned into CANCEL_STATUS by the catch below.
			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}

			monitor.subTask(MessageFormat.format(Messages.getString("loadRepository",locale),repositoryURI.toString())); //$NON-NLS-1$
			// Loading uses 50 of the 1000 units and the change uses 900.
			IMetadataRepository repo = P2Informant.loadRepository(repositoryURI,new SubProgressMonitor(monitor,50),locale);

			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}
			monitor.subTask(MessageFormat.format(Messages.getString("readInstallUnits",locale),repositoryURI.toString())); //$NON-NLS-1$
			List<IU> ius = IUManager.getCategorizedIUs(repo, categoryList);

			monitor.subTask(Messages.getString("requestChange",locale)); //$NON-NLS-1$
			result = requestChange(repo,ius,ADD_IUS,new SubProgressMonitor(monitor,900),locale);
		}catch(OperationCanceledException e){
			result = Activator.CANCEL_STATUS;
		} catch (CoreException e) {
			// A CoreException keeps its own status; any other exception becomes an ERROR with code
			// 2 and the exception attached.
			result = e.getStatus();
		} catch (Exception e) {
			result = new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector",2, e.getMessage(),e); //$NON-NLS-1$
		}finally{
			monitor.done();
		}
		return result;
	}

	/**
	 * Removes IUs from the user profile. Any updates which appear in other selected categories 
	 * are silently filtered from the transaction.
	 * 
	 * @param categoryList a list of <code>Strings</code> representing 
	 * categories to be removed. 
	 */
	public static IStatus removeCategories(List categoryList, IProgressMonitor monitor,Locale locale) {
		if(monitor == null)
			monitor = new NullProgressMonitor();
		IStatus result=Activator.OK_STATUS;
		try {
			monitor.beginTask(Messages.getString("RemovingCategories", locale), 1000); //$NON-NLS-1$

			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}

			monitor.subTask(Messages.getString("readUninstallUnits", locale)); //$NON-NLS-1$
			// Units are taken from the installed profile rather than from a repository, which is
			// why a null repository is passed to requestChange below.
			List<IU> ius = IUManager.getUncommonIUs(P2Informant.loadProfile(locale), categoryList);

			monitor.subTask(Messages.getString("requestChange", locale)); //$NON-NLS-1$
			// With no repository, requestChange leaves the provisioning context's repositories at
			// their defaults; the change gets 950 of the 1000 units.
			result = requestChange(null,ius,REMOVE_IUS,new SubProgressMonitor(monitor,950),locale);
		}catch(OperationCanceledException e){
			result = Activator.CANCEL_STATUS;
		} catch (CoreException e) {
			result = e.getStatus();
		} catch (Exception e) {
			// Unlike installCategories, this error status has no code and uses the localized
			// message.
			result = new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", e.getLocalizedMessage(), e); //$NON-NLS-1$
		}finally{
			monitor.done();
		}
		return result;
	}

	/**
	 * Submits a list of IUs to be installed or uninstalled by the p2 APIs which
	 * represent provisioning default behavior.
	 * 
	 * @param ius
	 */
	public static IStatus requestChange(IMetadataRepository repo,List<IU> ius, int operation,IProgressMonitor monitor,Locale locale){
		// Each IU is reduced to its underlying installable unit, and these are what the change
		// request receives.
		List<IInstallableUnit> baseList = new ArrayList<IInstallableUnit>();
		for(int i=0; i<ius.size(); i++){
			baseList.add(ius.get(i).getBase());
		}

		if(monitor == null)
			monitor = new NullProgressMonitor();

		try{
			monitor.beginTask(Messages.getString("UpdatingInstallation", locale),1000); //$NON-NLS-1$
			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}

			// An empty list returns a WARNING without planning or executing anything; monitor.done
			// still runs in the finally block.
			if(ius == null || ius.size() == 0){
				return new Status(IStatus.WARNING, "com.ibm.ccl.help.p2connector", Messages.getString("NoUnitsTOChange", locale)); //$NON-NLS-1$ //$NON-NLS-2$ 
			}

			monitor.subTask(Messages.getString("loadProfile", locale)); //$NON-NLS-1$
			// Profile, planner and engine are each reported with 10 units. A missing planner or
			// engine returns an ERROR status instead of throwing.
			IProfile profile = P2Informant.loadProfile(locale);
			monitor.worked(10);

			monitor.subTask(Messages.getString("readPlanner", locale)); //$NON-NLS-1$
			IPlanner planner = (IPlanner)P2Informant.getService(IPlanner.SERVICE_NAME);
			if(planner == null){
				return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("PlannerLoadError", locale)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			monitor.worked(10);

			IEngine engine = (IEngine)P2Informant.getService(IEngine.SERVICE_NAME);
			if(engine == null){
				return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("EngineLoadError", locale)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			monitor.worked(10);

			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}

			monitor.subTask(Messages.getString("createChangeRequestProfile", locale)); //$NON-NLS-1$
			IProvisioningAgent agent = (IProvisioningAgent)ServiceHelper.getService(Activator.getContext(), IProvisioningAgent.SERVICE_NAME);
			ProvisioningContext context = new ProvisioningContext(agent);
			// A given repository is used both as the metadata source and as the artifact source;
			// when it is null, the context's repository lists are left as they are.
			if(repo != null){
				context.setMetadataRepositories(new URI[]{repo.getLocation()});
				context.setArtifactRepositories(new URI[]{repo.getLocation()});
			}

			IProfileChangeRequest request = planner.createChangeRequest(profile);

			// force features flag
			request.setProfileProperty("org.eclipse.update.install.features","true"); //$NON-NLS-1$ //$NON-NLS-2$
			// loop through and send to engine

			// go!
			String log = ""; //$NON-NLS-1$
			Operand[] operands = new Operand[baseList.size()];
			// When adding, each unit gets an optional inclusion rule, so the planner may leave out
			// a unit it cannot satisfy rather than fail the whole plan.
			if(operation == ADD_IUS){
				log+="Adding:\n"; //$NON-NLS-1$
				request.addAll(baseList);
				for(int b=0; b<baseList.size(); b++){
					request.setInstallableUnitInclusionRules(baseList.get(b),ProfileInclusionRules.createOptionalInclusionRule(baseList.get(b)));
					log+=baseList.get(b).toString()+'\n';
				}
			}else{
				// This branch covers REMOVE_IUS and every other value that is not ADD_IUS.
				log+="Removing:\n"; //$NON-NLS-1$
				request.removeAll(baseList);
				for(int b=0; b<baseList.size(); b++){
					operands[b] = new InstallableUnitOperand(baseList.get(b),null);
					log+=baseList.get(b).toString()+'\n';
				}
			}
			// The debug log holds "Adding:" or "Removing:" followed by each unit's string form,
			// one per line.
			Activator.logDebug(log);

			monitor.subTask(Messages.getString("readProvPlan", locale)); //$NON-NLS-1$
			// Planning takes 100 units and execution 870; with the three worked(10) calls above,
			// the total is 1000.
			IProvisioningPlan plan = planner.getProvisioningPlan(request,context,new SubProgressMonitor(monitor,100));

			if(monitor.isCanceled()){
				throw new OperationCanceledException();
			}

			monitor.subTask(Messages.getString("execProvPlan", locale)); //$NON-NLS-1$
			IStatus status = PlanExecutionHelper.executePlan(plan,engine,context,new SubProgressMonitor(monitor,870));

			List<IU> failedIUs = new ArrayList<IU>();
			if(operation == ADD_IUS){
				// Only additions are checked for failed units. In debug mode each failed unit is
				// retried alone through the single-unit overload, and a retry error is logged
				// rather than merged into the returned status.
				failedIUs = P2Informant.getFailedIUs(ius, locale);
				if(Preferences.isDebug()){
					for(int f=0; f<failedIUs.size(); f++){
						IStatus s = requestChange(repo,failedIUs.get(f),locale,operation);
						if(!s.isOK()){
							Activator.logError(s.getMessage(), s.getException());
						}
					}
				}
			}

			// Everything below runs only if executing the plan succeeded; otherwise the execution
			// status is returned unchanged.
			if(status.isOK()){
				monitor.subTask(Messages.getString("applyConf", locale)); //$NON-NLS-1$
				// run over the requested IUs and set our own category preferences,
				if(operation == ADD_IUS){
					// Only top-level features get delivery properties: a feature, not failed,
					// whose category equals its name. For example, name "Docs" with category
					// "Docs" qualifies, while name "Docs Part" with category "Docs" does not.
					for(int i=0; i<ius.size(); i++){
						// toplevel features only
						if(ius.get(i).isFeature() 
								&& !failedIUs.contains(ius.get(i))
								&& ius.get(i).getCategory()!=null
								&& ius.get(i).getName()!=null
								&& ius.get(i).getCategory().equals(ius.get(i).getName())){
							// The properties are set on the copy read back from the profile by id,
							// not on the requested unit.
							IU iu = IUManager.getIU(P2Informant.loadProfile(locale), ius.get(i).getId());
							Properties props = new Properties();
							props.setProperty("includeInUpdate", "true"); //$NON-NLS-1$ //$NON-NLS-2$
							props.setProperty("category", iu.getName()); //$NON-NLS-1$
							iu.setUADeliveryProperties(props);
						}
					}
				}


				// The configuration result replaces the execution status. Garbage collection and
				// the event thread start whatever that result is.
				status = applyConfiguration(locale);
				garbageCollect();
				new EventThread(operation).start();
			}

			return status;
		} catch(OperationCanceledException e){
			return Activator.CANCEL_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", 2, e.getMessage(),e); //$NON-NLS-1$
		}finally{
			monitor.done();
		}

	}
	/**
	 * Changes a single unit with no monitor and no optional inclusion rule; the batch form calls
	 * it in debug mode to retry failed units. A null unit gives a WARNING.
	 */
	public static IStatus requestChange(IMetadataRepository repo,IU iu, Locale locale, int operation){
		try{
			if(iu == null){
				return new Status(IStatus.WARNING, "com.ibm.ccl.help.p2connector", Messages.getString("NoUnitsTOChange", locale)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			IProfile profile = P2Informant.loadProfile(locale);
			IPlanner planner = (IPlanner)P2Informant.getService(IPlanner.SERVICE_NAME);
			if(planner == null){
				return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("PlannerLoadError", locale)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			IEngine engine = (IEngine)P2Informant.getService(IEngine.SERVICE_NAME);
			if(engine == null){
				return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("EngineLoadError", locale)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			IProvisioningAgent agent = (IProvisioningAgent)ServiceHelper.getService(Activator.getContext(), IProvisioningAgent.SERVICE_NAME);
			ProvisioningContext context = new ProvisioningContext(agent);
			if(repo != null){
				context.setMetadataRepositories(new URI[]{repo.getLocation()});
				context.setArtifactRepositories(new URI[]{repo.getLocation()});
			}

			IProfileChangeRequest request = planner.createChangeRequest(profile);

			// force features flag
			request.setProfileProperty("org.eclipse.update.install.features","true"); //$NON-NLS-1$ //$NON-NLS-2$
			// loop through and send to engine


			// go!
			List list = new ArrayList();
			list.add(iu);
			// ADD_IUS adds the unit; any other operation value removes it.
			if(operation == ADD_IUS)
				request.addAll(list);
			else
				request.removeAll(list);
			IProvisioningPlan plan = planner.getProvisioningPlan(request,context,null);
			IStatus status = PlanExecutionHelper.executePlan(plan,engine,context,null);

			if(status.isOK()){
				if(operation == ADD_IUS){
					// only update individual features, not families
					// or deeply nested sub-features
					if(iu.getCategory()!=null && iu.getCategory().equals(iu.getName())){
						IU localIU = IUManager.getIU(P2Informant.loadProfile(locale), iu.getId());
						Properties props = new Properties();
						props.setProperty("includeInUpdate", "true"); //$NON-NLS-1$ //$NON-NLS-2$
						props.setProperty("category", iu.getName()); //$NON-NLS-1$
						localIU.setUADeliveryProperties(props);
					}
				}
				// The same post-change steps as the batch form: apply configuration, collect
				// garbage in the background, then fire the delayed event.
				status = applyConfiguration(locale);
				garbageCollect();
				new EventThread(operation).start();
			}
			return status;
		}catch(Exception e){
			// Every exception, including one from planning or execution, becomes an ERROR status
			// with code 2.
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", 2, e.getMessage(),e); //$NON-NLS-1$
		}
	}

	/**
	 * Forcibly removes the IUs from the metadata repository of the user profile.
	 * @param ius
	 */
	public static void forceRemove(List<IU> ius){
		// Each unit is deleted on its own, so one failure is logged and the loop goes on with the
		// next unit.
		for(int i=0; i<ius.size(); i++){
			try {
				ius.get(i).delete();
			} catch (IOException e) {
				try {
					Activator.logError("Could not delete: "+ius.get(i).getFile(), e); //$NON-NLS-1$
				} catch (IOException e1) {
					// If getFile itself throws while building the message, the unit's string form
					// is logged instead, still with the original delete exception.
					Activator.logError("Could not delete: "+ius.get(i), e); //$NON-NLS-1$
				}
			}
		}
	}

	public static IStatus applyConfiguration(Locale locale){
		// The tracker is opened only to fetch the Configurator service, and it is closed on every
		// return path.
		ServiceTracker tracker = new ServiceTracker(Activator.getContext(), Configurator.class.getName(), null);
		tracker.open();
		Configurator configurator = (Configurator)tracker.getService();
		// Without a Configurator service the result is an ERROR with no exception attached; an
		// IOException from applying gives the same message with the exception.
		if(configurator == null){
			tracker.close();
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("ApplyConfigurationError", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			configurator.applyConfiguration();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", Messages.getString("ApplyConfigurationError", locale), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			tracker.close();
		}
		return Activator.OK_STATUS;
	}

	/**
	 * Dumps an update site.xml to stream, usually the root of the current UA install.
	 * 
	 * @param out
	 * @return <code>IStatus</code> with the result of this operation.
	 */
	public static IStatus writeSiteXML(OutputStream out, Locale locale){
		// The writer wraps the caller's stream as UTF-8 and is only flushed, never closed, so the
		// stream stays open for the caller.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		writer.println("<site pack200=\"false\">"); //$NON-NLS-1$
		writer.println("<!-- Automatically generated by "+Platform.getBundle("com.ibm.ccl.help.p2connector")+" -->"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Errors after the header are logged and returned as an error; the closing tag is still
		// written.
		IStatus status = Activator.OK_STATUS;
		try {
			List<IU> featureIUs = IUManager.getUAFeatureIUs(P2Informant.loadProfile(locale));
			List<String> categories = new ArrayList<String>();
			for(int f=0; f<featureIUs.size(); f++){
				// A null category becomes "", which writes the feature as a self-closing element
				// with no category child.
				String category = (featureIUs.get(f).getCategory()!=null)?featureIUs.get(f).getCategory():""; //$NON-NLS-1$

				// Distinct categories, including "" when some feature lacks one, are kept in
				// first-seen order and each gets one category-def after all features.
				if(!categories.contains(category)){
					categories.add(category);
				}
				writer.println("\t<feature"); //$NON-NLS-1$
				writer.println("\t\turl=\""+featureIUs.get(f).getRelativePath()+'"'); //$NON-NLS-1$
				writer.println("\t\tid=\""+featureIUs.get(f).getId()+'"'); //$NON-NLS-1$
				if(category.equals("")) //$NON-NLS-1$
					writer.println("\t\tversion=\""+featureIUs.get(f).getVersion()+"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
				else{
					writer.println("\t\tversion=\""+featureIUs.get(f).getVersion()+"\">"); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("\t\t\t<category name=\""+category+"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("\t\t</feature>"); //$NON-NLS-1$
				}
			}

			for(int c=0; c<categories.size(); c++){
				writer.println("     <category-def name=\""+categories.get(c)+"\" label=\""+categories.get(c)+"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
		}catch(Exception e){
			// On failure, the feature entries already written stay in the output before the
			// closing tag.
			Activator.logError("Error generating site.xml",e); //$NON-NLS-1$
			status = new Status(IStatus.ERROR, "com.ibm.ccl.help.p2connector", 2, e.getMessage(), e); //$NON-NLS-1$
		}
		writer.println("</site>"); //$NON-NLS-1$
		writer.flush();
		return status;
	}

	public static void garbageCollect(){
		// The thread is created on every call but started only under the property check below. A
		// missing agent, collector, registry or profile ends it silently.
		Thread t = new Thread(){
			public void run(){
				if(P2Agent.profileID == null){
					return;
				}
				IProvisioningAgent agent = (IProvisioningAgent)ServiceHelper.getService(Activator.getContext(), IProvisioningAgent.SERVICE_NAME);
				if(agent == null){
					return;
				}

				GarbageCollector collector = (GarbageCollector)agent.getService(GarbageCollector.SERVICE_NAME);
				if(collector == null){
					return;
				}

				IProfileRegistry registry = (IProfileRegistry)agent.getService(IProfileRegistry.SERVICE_NAME);
				if(registry == null){
					return;
				}
				// profileID is read when the thread runs, so a change made after garbageCollect
				// was called is still seen.
				IProfile profile = registry.getProfile(P2Agent.profileID);
				if(profile == null){
					return;
				}
				collector.runGC(profile);				
			}
		};
		// garbage collection runs only when the ut.p2.gc property is set to something other than "false"
		if(System.getProperty("ut.p2.gc") == null || System.getProperty("ut.p2.gc").equals("false")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}else{
			t.start();		
		}
	}

	/**
	 * Fires the content-change notification from its own thread so that requestChange can return
	 * first.
	 */
	static class EventThread extends Thread{   
		private int op;
		public EventThread(int op){
			this.op = op;
		}
		public void run(){
			try {
				// The notification is sent 3 seconds after the thread starts. Any exception,
				// including an interruption during the wait, is swallowed, and then no event is
				// sent.
				Thread.sleep(3000);
				// Any operation other than ADD_IUS is reported as a removal.
				ContentChangeEventManager.contentUpdated(op==ADD_IUS?ADD_IUS:REMOVE_IUS);
			} catch (Exception e){    	      
			}
		}
	}
}
