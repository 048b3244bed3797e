/*
 * Installs two categories from a built site once for the class, then checks each way the installed
 * documentation is written out again. The outputs checked are the site.xml listing, the p2
 * metadata and artifact XML filtered by a category file, a single bundle streamed as a jar, and
 * the set of publishable features and bundles. The last test chains these steps: it writes
 * site.xml, content.xml, artifacts.xml and the unit files into a temporary folder, and a separate
 * Host then installs category pub.a from that folder. Every test relies on the features pub.a and
 * pub.b and their plug-ins that the @BeforeAll step installs.
 */
package com.ibm.ccl.help.p2connector.tests;

import static com.ibm.ccl.help.p2connector.tests.InstallTest.LOCALE;
import static com.ibm.ccl.help.p2connector.tests.InstallTest.assertOK;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ccl.help.p2connector.BundleHandler;
import com.ibm.ccl.help.p2connector.IU;
import com.ibm.ccl.help.p2connector.IUManager;
import com.ibm.ccl.help.p2connector.P2Agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.publisher.eclipse.Feature;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Publishes the installed documentation as a site: site.xml, p2 metadata and artifacts, and the
 * bundles themselves.
 */
public class PublishTest {

	@BeforeAll
	public static void installTwoCategories() throws Exception {
		// Feature pub.a in category pub.a holds pub.a.doc, and feature pub.b in category pub.group
		// holds pub.b.doc and pub.a.doc.more. Both categories are installed so that site.xml lists
		// two of them. pub.a.doc.more belongs to pub.b even though its id starts with pub.a.doc,
		// which the publishable-entries test depends on.
		assertOK(P2Agent.installCategories(new Site("publish").plugin("pub.a.doc", "1.0.0", null).plugin("pub.b.doc", "1.0.0", null)
				.plugin("pub.a.doc.more", "1.0.0", null).feature("pub.a", "1.0.0", "pub.a", "pub.a.doc_1.0.0")
				.feature("pub.b", "1.0.0", "pub.group", "pub.b.doc_1.0.0", "pub.a.doc.more_1.0.0")
				.publish(), List.of("pub.a", "pub.group"), null, LOCALE));
	}

	@Test
	public void writeSiteXMLListsTheInstalledFeaturesAndCategories() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertOK(P2Agent.writeSiteXML(out, LOCALE));

		// Collapsing every run of whitespace to one space lets the contains checks ignore how the
		// writer breaks and indents lines. For example, "version=\"1.0.0\">\n    <category"
		// becomes "version=\"1.0.0\"> <category".
		String xml = out.toString("UTF-8").replaceAll("\\s+", " ");
		// The id carries the .feature.group suffix, while the url keeps the plain feature id and
		// version.
		assertTrue(xml.contains("<feature url=\"features/pub.a_1.0.0.jar\" id=\"pub.a.feature.group\" version=\"1.0.0\"> <category name=\"pub.a\"/>"), xml);
		assertTrue(xml.contains("<feature url=\"features/pub.b_1.0.0.jar\" id=\"pub.b.feature.group\" version=\"1.0.0\"> <category name=\"pub.group\"/>"), xml);
		assertTrue(xml.contains("<category-def name=\"pub.group\" label=\"pub.group\"/>"), xml);
		// First and last index are equal only when the category-def for pub.a is not written more
		// than once.
		assertEquals(xml.indexOf("<category-def name=\"pub.a\""), xml.lastIndexOf("<category-def name=\"pub.a\""));
	}

	@Test
	public void publishRepositoryWritesTheMarkedFeaturesMetadataAndArtifacts() throws Exception {
		ByteArrayOutputStream metadata = new ByteArrayOutputStream();
		ByteArrayOutputStream artifacts = new ByteArrayOutputStream();

		// The category file puts only feature pub.a under "Published Docs". The metadata must
		// therefore hold pub.a's group, its plug-in and that label, but not pub.b.
		P2Agent.publishRepository(categoryXML().toURI(), "docs", "docs", metadata, artifacts, null, LOCALE);

		String content = metadata.toString("UTF-8");
		assertTrue(content.contains("id='pub.a.feature.group'"), content);
		assertTrue(content.contains("id='pub.a.doc'"), content);
		assertTrue(content.contains("'Published Docs'"), content);
		assertFalse(content.contains("id='pub.b.feature.group'"), content);
		String artifactXML = artifacts.toString("UTF-8");
		// A feature artifact uses the org.eclipse.update.feature classifier with the plain id, and
		// a plug-in uses osgi.bundle.
		assertTrue(artifactXML.contains("classifier='org.eclipse.update.feature' id='pub.a'"), artifactXML);
		assertTrue(artifactXML.contains("classifier='osgi.bundle' id='pub.a.doc'"), artifactXML);
	}

	@Test
	public void writeBundleSendsAJarAsItIsAndPacksAFolder() throws Exception {
		File jar = File.createTempFile("bundle", ".jar");
		// Five arbitrary bytes in a file ending in .jar. writeBundle must return 5 and copy the
		// bytes unchanged.
		Files.write(jar.toPath(), new byte[] { 'P', 'K', 3, 4, 42 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(5, BundleHandler.writeBundle(jar, out));
		assertArrayEquals(Files.readAllBytes(jar.toPath()), out.toByteArray());

		// An installed feature folder is not a jar, so writeBundle packs it. The returned length
		// must equal the bytes written, and the jar must hold the files Site.feature created.
		File folder = new File(BundleHandler.getEclipseRoot(), "features/pub.a_1.0.0");
		out = new ByteArrayOutputStream();
		int length = BundleHandler.writeBundle(folder, out);
		assertEquals(out.size(), length);
		List<String> entries = new ArrayList<String>();
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			// getNextJarEntry returns null after the last entry, which ends the loop.
			for (var entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry())
				entries.add(entry.getName());
		}
		assertTrue(entries.contains("feature.xml") && entries.contains("uadelivery.properties"), entries.toString());
	}

	@Test
	public void publishableEntriesAreTheMarkedFeaturesAndTheirBundles() {
		// With false the call returns features only; with true it also returns bundle
		// descriptions. The pub. prefix filter drops entries this class did not install.
		List<?> features = BundleHandler.getPublishableEntries(new ArrayList<Object>(), false);
		List<?> withBundles = BundleHandler.getPublishableEntries(new ArrayList<Object>(), true);

		assertEquals(List.of("pub.a"), features.stream().map(f -> ((Feature) f).getId()).filter(id -> id.startsWith("pub.")).collect(Collectors.toList()));
		// pub.a.doc.more starts with pub.a.doc but is listed in pub.b, so only pub.a.doc may
		// appear.
		assertEquals(List.of("pub.a.doc"), withBundles.stream().filter(b -> b instanceof BundleDescription)
				.map(b -> ((BundleDescription) b).getSymbolicName()).filter(id -> id.startsWith("pub.")).collect(Collectors.toList()),
				"a plug-in whose id only starts with the feature's plug-in id is not one of its bundles");
	}

	@Test
	public void thePublishedSiteInstallsIntoAnotherInstallation() throws Exception {
		File site = Files.createTempDirectory("published").toFile();
		// FileOutputStream does not create parent folders, so the features and plugins folders
		// must exist before the unit files are written to their relative paths.
		new File(site, "features").mkdirs();
		new File(site, "plugins").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(site, "site.xml"))) {
			P2Agent.writeSiteXML(out, LOCALE);
		}
		P2Agent.publishRepository(categoryXML().toURI(), "docs", "docs", new FileOutputStream(new File(site, "content.xml")),
				new FileOutputStream(new File(site, "artifacts.xml")), null, LOCALE);
		// For each unit in category pub.a, the feature group, the feature jar and the pub.a.doc
		// plug-in are each written as a file at its relative path in the site.
		for (IU iu : IUManager.getCategorizedIUs(InstallTest.profile(), List.of("pub.a"))) {
			for (IU unit : List.of(iu, IUManager.getIU(InstallTest.profile(), "pub.a.feature.jar"), IUManager.getIU(InstallTest.profile(), "pub.a.doc"))) {
				try (OutputStream out = new FileOutputStream(new File(site, unit.getRelativePath()))) {
					BundleHandler.writeBundle(unit.getFile(), out);
				}
			}
		}
		Host host = new Host();

		// Host is a second installation; its p2 application reads the folder as a repository and
		// installs category pub.a.
		host.p2App("-repo", site.toURI().toString(), "-installCategories", "pub.a");

		assertTrue(host.has("features/pub.a_1.0.0/feature.xml"));
		// The plug-in may be installed either unpacked or as a jar, so either path is accepted.
		assertTrue(host.has("plugins/pub.a.doc_1.0.0") || host.has("plugins/pub.a.doc_1.0.0.jar"));
	}

	/**
	 * Puts only feature pub.a under the category "Published Docs", which selects what
	 * publishRepository writes.
	 */
	private static File categoryXML() throws Exception {
		File file = File.createTempFile("category", ".xml");
		Site.write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<site><feature id=\"pub.a\" version=\"1.0.0\">"
				+ "<category name=\"Published Docs\"/></feature><category-def name=\"Published Docs\" label=\"Published Docs\"/></site>");
		return file;
	}
}
