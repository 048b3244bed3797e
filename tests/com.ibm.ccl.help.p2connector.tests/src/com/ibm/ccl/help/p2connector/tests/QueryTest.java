/*
 * Installs one site once for the class, with four features. qry.one holds qry.doc; qry.t1 and
 * qry.t2 have no plug-ins and share category qry.two; qry.old holds qry.map and is in "Old Docs".
 * qry.map contributes a mapping from "Old Docs" to "Docs". The tests then check category listing
 * and mapping, installed-id lookups, reading files and delivery properties from installed units,
 * file handles left open after reads, and forced removal. All tests share the profile and helpers
 * from InstallTest. The forced-removal test installs its own category first.
 */
package com.ibm.ccl.help.p2connector.tests;

import static com.ibm.ccl.help.p2connector.tests.InstallTest.LOCALE;
import static com.ibm.ccl.help.p2connector.tests.InstallTest.assertOK;
import static com.ibm.ccl.help.p2connector.tests.InstallTest.openCount;
import static com.ibm.ccl.help.p2connector.tests.InstallTest.profile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ccl.help.p2connector.BundleHandler;
import com.ibm.ccl.help.p2connector.CategoryManager;
import com.ibm.ccl.help.p2connector.IU;
import com.ibm.ccl.help.p2connector.IUManager;
import com.ibm.ccl.help.p2connector.P2Agent;
import com.ibm.ccl.help.p2connector.P2Informant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.publisher.eclipse.Feature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lists and maps the installed categories and queries the installation.
 */
public class QueryTest {

	@BeforeAll
	public static void installCategories() throws Exception {
		// The mapping extension that qry.map's plugin.xml contributes; it renames category "Old
		// Docs" to "Docs".
		String mapping = "<extension point=\"com.ibm.ccl.ua.generators.sitexml.categorymapping\">"
				+ "<mapping initial_category=\"Old Docs\" map_to_category=\"Docs\"/></extension>";
		assertOK(P2Agent.installCategories(new Site("query").plugin("qry.doc", "1.0.0", null).plugin("qry.map", "1.0.0", mapping)
				.feature("qry.one", "1.0.0", "qry.one", "qry.doc_1.0.0").feature("qry.t1", "1.0.0", "qry.two")
				.feature("qry.t2", "1.0.0", "qry.two").feature("qry.old", "1.0.0", "Old Docs", "qry.map_1.0.0").publish(),
				List.of("qry.one", "qry.two", "Old Docs"), null, LOCALE));
	}

	@Test
	public void installedCategoriesAreListedOnceEach() throws Exception {
		// Two features deliver qry.two, yet each of the three lists must name it exactly once,
		// just like qry.one.
		for (List<String> categories : List.of(CategoryManager.getInstalledCategories(LOCALE),
				CategoryManager.getInstalledEditableCategories(LOCALE), (List<String>) BundleHandler.getCategories())) {
			assertEquals(1, Collections.frequency(categories, "qry.one"), categories.toString());
			assertEquals(1, Collections.frequency(categories, "qry.two"), categories.toString());
		}
		// A feature folder whose feature.xml is cut short. getFeaturesByCategory must skip it and
		// still return the two qry.two features.
		File unreadable = new File(BundleHandler.getEclipseRoot(), "features/qry.t1_9.0.0/feature.xml");
		Site.write(unreadable, "<feature");
		List<?> features;
		try {
			features = BundleHandler.getFeaturesByCategory(new ArrayList<Object>(), "qry.two");
		} finally {
			unreadable.delete();
			unreadable.getParentFile().delete();
		}
		// The ids are sorted so the check does not depend on the order the features are returned
		// in.
		assertEquals(List.of("qry.t1", "qry.t2"), features.stream().map(f -> ((Feature) f).getId()).sorted().collect(Collectors.toList()));
		assertTrue(BundleHandler.containsCategory("qry.one"));
		assertFalse(BundleHandler.containsCategory("qry.none"));
	}

	@Test
	public void aContributedMappingRenamesTheCategoryOnceTheContentChanges() throws Exception {
		// Polls up to 50 times, 200 ms apart, for about 10 seconds in total, so the assertions
		// still pass if the mapping takes effect some time after install.
		for (int wait = 0; wait < 50 && !"Docs".equals(CategoryManager.getMappedCategory("Old Docs")); wait++)
			Thread.sleep(200);

		assertEquals("Docs", CategoryManager.getMappedCategory("Old Docs"));
		// A category with no mapping maps to itself.
		assertEquals("qry.one", CategoryManager.getMappedCategory("qry.one"));
		assertTrue(BundleHandler.getCategories().contains("Docs"));
		assertFalse(BundleHandler.getCategories().contains("Old Docs"));
		// The installed feature reports the mapped category, not the one in its
		// uadelivery.properties.
		assertEquals("Docs", IUManager.getIU(profile(), "qry.old.feature.group").getCategory());
		assertTrue(CategoryManager.getInstalledCategories(LOCALE).contains("Docs"));
	}

	@Test
	public void bundlesAndFeaturesCountAsInstalledUnderTheirPlainIds() throws Exception {
		assertTrue(P2Informant.isBundleInstalled("qry.doc", new NullProgressMonitor(), LOCALE));
		// qry.one is a feature, found under its plain id without the .feature.group suffix.
		assertTrue(P2Informant.isBundleInstalled("qry.one", new NullProgressMonitor(), LOCALE));
		assertFalse(P2Informant.isBundleInstalled("qry.absent", new NullProgressMonitor(), LOCALE));
		// Canonical files are compared so that different spellings of the same path still match.
		assertEquals(new File(BundleHandler.getEclipseRoot(), "p2").getCanonicalFile(), P2Informant.getP2DataArea().getCanonicalFile());
	}

	@Test
	public void anInstalledUnitReadsItsFilesAndDeliveryProperties() throws Exception {
		IU plugin = IUManager.getIU(profile(), "qry.doc");
		try (InputStream in = plugin.getResource("doc/index.html")) {
			// Site.plugin wrote the plug-in id into doc/index.html, so the text proves the right
			// file was read.
			assertTrue(new String(in.readAllBytes()).contains("qry.doc"));
		}
		IU feature = IUManager.getIU(profile(), "qry.one.feature.group");
		assertEquals("qry.one", feature.getUADeliveryProperties().getProperty("category"));
		assertTrue(feature.isEditable());
		// A unit taken from a loaded repository rather than the installed profile is not editable.
		assertFalse(IUManager.getIU(P2Informant.loadRepository(new Site("remote").feature("rem", "1.0.0", "rem").publish(), null, LOCALE),
				"rem.feature.group").isEditable());
	}

	@Test
	public void readingPropertiesAndResourcesLeavesNoFileOpen() throws Exception {
		IU plugin = IUManager.getIU(profile(), "com.ibm.ccl.help.p2connector");
		// The framework holds this jar open too; a new modification time keeps the handle a read
		// opens apart from the framework's.
		plugin.getFile().setLastModified(System.currentTimeMillis() - 60000);
		// openCount reports the handles held on a file, and comparing before and after isolates
		// the read's own handle.
		long openBefore = openCount(plugin.getFile());
		plugin.getResource("plugin.xml").close();
		assertEquals(openBefore, openCount(plugin.getFile()), "a read from a packed plug-in releases its jar");
		IU feature = IUManager.getIU(profile(), "qry.one.feature.group");
		feature.getUADeliveryProperties();
		// Reading delivery properties from an installed feature folder must leave its properties
		// file closed.
		assertEquals(0, openCount(new File(feature.getFile(), "uadelivery.properties")));

		File folder = Files.createTempDirectory("feature").toFile();
		Site.write(new File(folder, "uadelivery.properties"), "category=x\n");
		assertEquals("x", BundleHandler.getUADeliveryProperties(folder).getProperty("category"));
		assertEquals(0, openCount(new File(folder, "uadelivery.properties")));
		// One jar holds feature.xml and the other holds uadelivery.properties. Each must be closed
		// after getUADeliveryProperties, whichever entry it contains.
		for (String entry : List.of("feature.xml", "uadelivery.properties")) {
			File jar = new File(folder, entry + ".jar");
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
				out.putNextEntry(new ZipEntry(entry));
				out.write("category=y\n".getBytes());
			}
			BundleHandler.getUADeliveryProperties(jar);
			assertEquals(0, openCount(jar), "the jar holding " + entry + " is closed");
		}
	}

	@Test
	public void forceRemoveDeletesTheFilesOfEditableUnits() throws Exception {
		// Installs a separate category frc, so that removing its files does not disturb the shared
		// qry units.
		assertOK(P2Agent.installCategories(new Site("force").plugin("frc.doc", "1.0.0", null)
				.feature("frc", "1.0.0", "frc", "frc.doc_1.0.0").publish(), List.of("frc"), null, LOCALE));
		IU feature = IUManager.getIU(profile(), "frc.feature.group");
		File folder = feature.getFile();
		assertTrue(folder.isDirectory());

		P2Agent.forceRemove(List.of(feature, IUManager.getIU(profile(), "frc.doc")));

		assertFalse(folder.exists());
		// getIU still finds frc.doc after removal; the check is that its file is gone from disk.
		assertFalse(IUManager.getIU(profile(), "frc.doc").getFile().exists());
	}
}
