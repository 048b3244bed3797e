/*
 * Tests the p2 connector against the profile of the installation the tests run in. Each test
 * publishes a small update site through Site, drives P2Agent to install, remove or update
 * categories, and then checks the result both in the profile (through P2Informant and IUManager)
 * and among the files under the Eclipse root. All tests share one profile, so each uses its own
 * unit ids to keep clear of the others. The last test instead changes a copied host by running
 * P2App as a command.
 */
package com.ibm.ccl.help.p2connector.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ccl.help.p2connector.BundleHandler;
import com.ibm.ccl.help.p2connector.IU;
import com.ibm.ccl.help.p2connector.IUManager;
import com.ibm.ccl.help.p2connector.P2Agent;
import com.ibm.ccl.help.p2connector.P2Informant;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.junit.jupiter.api.Test;

/**
 * Installs, removes and updates categories in the running installation's profile.
 */
public class InstallTest {
	static final Locale LOCALE = Locale.ENGLISH;

	static IProfile profile() throws Exception {
		return P2Informant.loadProfile(LOCALE);
	}

	static boolean installed(String id) throws Exception {
		return IUManager.getIU(profile(), id) != null;
	}

	/**
	 * A plug-in may be installed as a folder or as a jar, so both forms of the name are checked.
	 */
	static boolean onDisk(String bundle) {
		File plugins = new File(BundleHandler.getEclipseRoot(), "plugins");
		return new File(plugins, bundle).exists() || new File(plugins, bundle + ".jar").exists();
	}

	/**
	 * How many of this process's open files are the file given, read from /proc/self/fd.
	 */
	static long openCount(File file) throws IOException {
		// The links in /proc/self/fd point at real absolute paths, so the file is resolved the
		// same way before comparing; this needs Linux.
		Path path = file.toPath().toRealPath();
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					// A descriptor that closes between listing and reading its link throws here
					// and is simply not counted.
					return false;
				}
			}).count();
		}
	}

	/**
	 * The status text becomes the failure message, so a failed operation shows its reason.
	 */
	static void assertOK(IStatus status) {
		assertTrue(status.isOK(), status.toString());
	}

	@Test
	public void installCategoryPutsItsFeatureAndPluginIntoTheInstallation() throws Exception {
		URI site = new Site("install").plugin("ins.a.doc", "1.0.0", null)
				.feature("ins.a", "1.0.0", "ins.a", "ins.a.doc_1.0.0").publish();

		assertOK(P2Agent.installCategories(site, List.of("ins.a"), null, LOCALE));

		assertTrue(new File(BundleHandler.getEclipseRoot(), "features/ins.a_1.0.0").isDirectory());
		assertTrue(onDisk("ins.a.doc_1.0.0"));
		// A non-null bundle shows the framework itself picked up the new plug-in, beyond the files
		// being copied.
		assertNotNull(Platform.getBundle("ins.a.doc"), "the configuration is applied");
		// The feature group's delivery properties record its category and whether it takes part in
		// updates.
		Properties props = IUManager.getIU(profile(), "ins.a.feature.group").getUADeliveryProperties();
		assertEquals("true", props.getProperty("includeInUpdate"));
		assertEquals("ins.a", props.getProperty("category"));
	}

	@Test
	public void installingACategoryTheSiteLacksChangesNothing() throws Exception {
		URI site = new Site("missing").plugin("mis.doc", "1.0.0", null).feature("mis", "1.0.0", "mis", "mis.doc_1.0.0").publish();

		// Asking for a category the site does not define ends in a warning, and even the site's
		// own feature stays uninstalled.
		IStatus status = P2Agent.installCategories(site, List.of("nowhere"), null, LOCALE);

		assertEquals(IStatus.WARNING, status.getSeverity());
		assertEquals("There are no units to change.", status.getMessage());
		assertFalse(installed("mis.feature.group"));
	}

	@Test
	public void removeCategoryKeepsThePluginAnotherCategoryNeeds() throws Exception {
		URI site = new Site("remove").plugin("rm.shared", "1.0.0", null).plugin("rm.solo.doc", "1.0.0", null)
				.plugin("rm.g2.doc", "1.0.0", null)
				.feature("rm.solo", "1.0.0", "rm.solo", "rm.shared_1.0.0", "rm.solo.doc_1.0.0")
				.feature("rm.g1", "1.0.0", "rm.group", "rm.shared_1.0.0")
				.feature("rm.g2", "1.0.0", "rm.group", "rm.g2.doc_1.0.0").publish();
		// rm.shared is needed by both rm.solo and rm.g1, so it must not be among the units only
		// rm.solo needs.
		assertOK(P2Agent.installCategories(site, List.of("rm.solo", "rm.group"), null, LOCALE));
		assertTrue(installed("rm.g2.feature.group"));
		List<String> uncommon = IUManager.getUncommonIUs(profile(), List.of("rm.solo")).stream().map(IU::getId).toList();
		assertTrue(uncommon.containsAll(List.of("rm.solo.feature.group", "rm.solo.doc")), uncommon.toString());
		assertFalse(uncommon.contains("rm.shared"), uncommon.toString());

		// Removing rm.solo takes away its feature and its own plug-in but keeps rm.shared, which
		// rm.g1 still needs.
		assertOK(P2Agent.removeCategories(List.of("rm.solo"), null, LOCALE));

		assertFalse(installed("rm.solo.feature.group"));
		assertFalse(installed("rm.solo.doc"));
		assertFalse(new File(BundleHandler.getEclipseRoot(), "features/rm.solo_1.0.0").exists());
		assertTrue(installed("rm.shared"));
		assertTrue(installed("rm.g1.feature.group"));
	}

	@Test
	public void installSiteInstallsEveryFeature() throws Exception {
		URI site = new Site("whole").plugin("all.doc", "1.0.0", null).feature("all.a", "1.0.0", "all.a", "all.doc_1.0.0")
				.feature("all.b", "1.0.0", null).publish();

		// installSite takes every feature of the site, whatever its category, so both feature
		// groups and the plug-in end up installed.
		assertOK(P2Agent.installSite(site, false, null, LOCALE));

		assertTrue(installed("all.a.feature.group"));
		assertTrue(installed("all.b.feature.group"));
		assertTrue(installed("all.doc"));
	}

	@Test
	public void updateReplacesTheCategoryWithTheSitesVersion() throws Exception {
		URI old = new Site("old").plugin("upd.doc", "1.0.0", null).feature("upd", "1.0.0", "upd", "upd.doc_1.0.0").publish();
		URI newer = new Site("new").plugin("upd.doc", "1.1.0", null).feature("upd", "1.1.0", "upd", "upd.doc_1.1.0").publish();
		assertOK(P2Agent.installCategories(old, List.of("upd"), null, LOCALE));

		// The update looks the category up by name in the newer site and replaces both the feature
		// group and its plug-in with their 1.1.0 versions.
		assertOK(P2Agent.update("upd", newer, new org.eclipse.core.runtime.NullProgressMonitor(), LOCALE));

		assertEquals("1.1.0", IUManager.getIU(profile(), "upd.feature.group").getVersion().toString());
		assertEquals("1.1.0", IUManager.getIU(profile(), "upd.doc").getVersion().toString());
	}

	@Test
	public void requestChangeAddsAndRemovesOneUnit() throws Exception {
		URI site = new Site("single").plugin("one.doc", "1.0.0", null).plugin("two.doc", "1.0.0", null)
				.feature("one", "1.0.0", "one", "one.doc_1.0.0").feature("two", "1.0.0", "two", "two.doc_1.0.0").publish();
		var repo = P2Informant.loadRepository(site, null, LOCALE);
		IU one = IUManager.getIU(repo, "one.feature.group");

		// Adding a single unit installs only that unit, not the rest of the site, and still
		// records the category it has in site.xml.
		assertOK(P2Agent.requestChange(repo, one, LOCALE, P2Agent.ADD_IUS));
		assertTrue(installed("one.feature.group"));
		assertFalse(installed("two.feature.group"));
		assertEquals("one", IUManager.getIU(profile(), "one.feature.group").getUADeliveryProperties().getProperty("category"));

		// Removal passes no repository; the unit to remove is taken from the profile.
		assertOK(P2Agent.requestChange(null, IUManager.getIU(profile(), "one.feature.group"), LOCALE, P2Agent.REMOVE_IUS));
		assertFalse(installed("one.feature.group"));
		// With site.xml deleted the site gives no category for two, and the loaded repository must
		// still let its unit install.
		new File(new File(site), "site.xml").delete();
		assertOK(P2Agent.requestChange(repo, IUManager.getIU(repo, "two.feature.group"), LOCALE, P2Agent.ADD_IUS));
		assertTrue(installed("two.feature.group"), "a unit the site lists in no category installs too");
		// A null unit gives a warning rather than an error.
		assertEquals(IStatus.WARNING, P2Agent.requestChange(repo, (IU) null, LOCALE, P2Agent.ADD_IUS).getSeverity());
	}

	@Test
	public void garbageIsCollectedAfterARemovalOnlyWhenAskedFor() throws Exception {
		URI site = new Site("gc").plugin("gc.kept", "1.0.0", null).plugin("gc.collected", "1.0.0", null)
				.feature("gc.kept", "1.0.0", "gc.kept", "gc.kept_1.0.0")
				.feature("gc.collected", "1.0.0", "gc.collected", "gc.collected_1.0.0").publish();
		assertOK(P2Agent.installCategories(site, List.of("gc.kept", "gc.collected"), null, LOCALE));

		assertOK(P2Agent.removeCategories(List.of("gc.kept"), null, LOCALE));
		// Gives any removal work time to finish, so the plug-in's presence afterwards is not just
		// a race.
		Thread.sleep(3000);
		assertTrue(onDisk("gc.kept_1.0.0"), "without ut.p2.gc the plug-in stays");

		// ut.p2.gc turns on collection of unused plug-ins after a removal; it is cleared in
		// finally so later tests run without it.
		System.setProperty("ut.p2.gc", "true");
		try {
			assertOK(P2Agent.removeCategories(List.of("gc.collected"), null, LOCALE));
			// Polls up to 100 times at 200 ms, about 20 seconds, since the plug-in may be deleted
			// only after the call returns.
			for (int wait = 0; wait < 100 && onDisk("gc.collected_1.0.0"); wait++)
				Thread.sleep(200);
		} finally {
			System.clearProperty("ut.p2.gc");
		}
		assertFalse(onDisk("gc.collected_1.0.0"));
	}

	@Test
	public void p2AppInstallsAndRemovesACategoryFromTheCommandLine() throws Exception {
		URI site = new Site("app").plugin("app.doc", "1.0.0", null).feature("app", "1.0.0", "app", "app.doc_1.0.0").publish();
		// A separate copy keeps P2App's changes out of the installation the tests run in.
		Host host = new Host();

		host.p2App("-installCategories", "app");
		assertFalse(host.has("features/app_1.0.0"), "nothing runs without -repo");

		host.p2App("-repo", site.toString(), "-installCategories", "app");
		assertTrue(host.has("features/app_1.0.0/uadelivery.properties"));

		host.p2App("-repo", site.toString(), "-uninstallCategories", "app");
		assertFalse(host.has("features/app_1.0.0"));
		// A run with no arguments must still exit with status zero.
		host.p2App();
	}
}
