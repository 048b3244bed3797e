package com.ibm.ccl.help.p2connector.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ccl.help.p2connector.BundleHandler;
import com.ibm.ccl.help.p2connector.IUManager;
import com.ibm.ccl.help.p2connector.P2Agent;
import com.ibm.ccl.help.p2connector.P2Informant;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

public class InstallTest {

	@Test
	public void installCategoryPutsItsFeatureAndPluginIntoTheInstallation() throws Exception {
		URI site = new Site("install").plugin("ins.a.doc", "1.0.0", null)
				.feature("ins.a", "1.0.0", "ins.a", "ins.a.doc_1.0.0").publish();

		IStatus status = P2Agent.installCategories(site, List.of("ins.a"), null, Locale.ENGLISH);

		assertTrue(status.isOK(), status.toString());
		File root = BundleHandler.getEclipseRoot();
		assertTrue(new File(root, "features/ins.a_1.0.0").isDirectory());
		assertTrue(new File(root, "plugins/ins.a.doc_1.0.0.jar").isFile() || new File(root, "plugins/ins.a.doc_1.0.0").isDirectory());
		assertNotNull(Platform.getBundle("ins.a.doc"));
		Properties props = IUManager.getIU(P2Informant.loadProfile(Locale.ENGLISH), "ins.a.feature.group").getUADeliveryProperties();
		assertEquals("true", props.getProperty("includeInUpdate"));
		assertEquals("ins.a", props.getProperty("category"));
	}
}
