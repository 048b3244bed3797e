/*
 * Builds fresh sites with Site for each test. hasUpdates compares the installed category chk.cat
 * with sites that change the feature version, the plug-in version or the category. getCategories
 * reads a site given as a folder URI, the same folder without its trailing slash, or its site.xml.
 * A site that cannot be read must be named in the exception message.
 */
package com.ibm.ccl.help.p2connector.tests;

import static com.ibm.ccl.help.p2connector.tests.InstallTest.LOCALE;
import static com.ibm.ccl.help.p2connector.tests.InstallTest.assertOK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ccl.help.p2connector.P2Agent;
import com.ibm.ccl.help.p2connector.P2Informant;
import com.ibm.ccl.help.p2connector.update.UpdateManager;

import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

/**
 * Reads a site's categories and checks an installed category for updates on sites.
 */
public class UpdateTest {

	/**
	 * Feature and plug-in versions are separate parameters, so a site can raise the plug-in
	 * version alone.
	 */
	private static URI site(String featureVersion, String pluginVersion, String category) throws Exception {
		return new Site("updates").plugin("chk.doc", pluginVersion, null)
				.feature("chk", featureVersion, category, "chk.doc_" + pluginVersion).publish();
	}

	@Test
	public void hasUpdatesComparesTheInstalledCategoryWithTheSite() throws Exception {
		assertOK(P2Agent.installCategories(site("1.0.0", "1.0.0", "chk.cat"), List.of("chk.cat"), null, LOCALE));

		// Traced cases: feature 1.1.0 gives true; identical versions give false; only the plug-in
		// at 1.0.1 still gives true. A newer feature in category chk.other gives false, because
		// only chk.cat is compared.
		assertTrue(UpdateManager.hasUpdates("chk.cat", site("1.1.0", "1.1.0", "chk.cat"), LOCALE, null));
		assertFalse(UpdateManager.hasUpdates("chk.cat", site("1.0.0", "1.0.0", "chk.cat"), LOCALE, null));
		assertTrue(UpdateManager.hasUpdates("chk.cat", site("1.0.0", "1.0.1", "chk.cat"), LOCALE, null), "a newer plug-in alone");
		assertFalse(UpdateManager.hasUpdates("chk.cat", site("1.1.0", "1.1.0", "chk.other"), LOCALE, null));
	}

	@Test
	public void getCategoriesListsTheSitesCategoriesWithTranslationsOnlyWhenAsked() throws Exception {
		// cat.a.nl1 delivers "Docs NL", which is listed only when translations are asked for. The
		// expected lists follow the order the features are added in.
		URI site = new Site("categories").feature("cat.a", "1.0.0", "Docs").feature("cat.b", "1.0.0", "More Docs")
				.feature("cat.a.nl1", "1.0.0", "Docs NL").publish();

		assertEquals(List.of("Docs", "More Docs"), P2Informant.getCategories(site, false));
		assertEquals(List.of("Docs", "More Docs", "Docs NL"), P2Informant.getCategories(site, true));
		String location = site.toString();
		// The folder's URI ends in a slash, so dropping the last character turns ".../site/" into
		// ".../site". That form must give the same categories.
		assertEquals(List.of("Docs", "More Docs"), P2Informant.getCategories(URI.create(location.substring(0, location.length() - 1)), false));
		assertEquals(List.of("Docs", "More Docs"), P2Informant.getCategories(URI.create(location + "site.xml"), false));
	}

	@Test
	public void aSiteThatCannotBeReadIsNamedInTheError() {
		URI site = URI.create("file:/nonexistent/site/");

		// Reading a missing site must fail with a CoreException rather than return an empty list.
		CoreException e = assertThrows(CoreException.class, () -> P2Informant.getCategories(site, true));

		assertTrue(e.getMessage().contains(site.toString()), e.getMessage());
	}
}
