package com.ibm.ccl.help.p2connector.tests;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.equinox.p2.publisher.eclipse.FeaturesAndBundlesPublisherApplication;

/**
 * Builds a small update site as a user makes one: feature and plug-in folders published as p2
 * metadata and artifacts, and a site.xml that lists the features with their categories.
 */
class Site {
	final File source;
	final File dir;
	private final StringBuilder siteXML = new StringBuilder("<site>\n");

	Site(String name) throws IOException {
		File base = Files.createTempDirectory(name).toFile();
		source = new File(base, "source");
		dir = new File(base, "site");
	}

	/**
	 * A documentation plug-in with a doc/index.html, and the plugin.xml given, if any.
	 */
	Site plugin(String id, String version, String pluginXML) throws IOException {
		File plugin = new File(source, "plugins/" + id + '_' + version);
		write(new File(plugin, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: "
				+ id + ";singleton:=true\nBundle-Version: " + version + "\n");
		write(new File(plugin, "doc/index.html"), "<html><body>" + id + "</body></html>");
		if (pluginXML != null)
			write(new File(plugin, "plugin.xml"), "<?xml version=\"1.0\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>" + pluginXML + "</plugin>");
		return this;
	}

	/**
	 * A feature of the plug-ins given as id_version, delivered in the category (none when null),
	 * which its uadelivery.properties and the site.xml both name.
	 */
	Site feature(String id, String version, String category, String... plugins) throws IOException {
		StringBuilder xml = new StringBuilder("<feature id=\"" + id + "\" version=\"" + version + "\">\n");
		for (String plugin : plugins) {
			String[] idVersion = plugin.split("_");
			xml.append("<plugin id=\"" + idVersion[0] + "\" version=\"" + idVersion[1] + "\" unpack=\"false\"/>\n");
		}
		File feature = new File(source, "features/" + id + '_' + version);
		write(new File(feature, "feature.xml"), xml + "</feature>\n");
		siteXML.append("<feature url=\"features/" + id + '_' + version + ".jar\" id=\"" + id + "\" version=\"" + version + "\"");
		if (category == null) {
			siteXML.append("/>\n");
		} else {
			write(new File(feature, "uadelivery.properties"), "category=" + category + "\n");
			siteXML.append("><category name=\"" + category + "\"/></feature>\n");
		}
		return this;
	}

	/**
	 * Publishes the folders and writes the site.xml.
	 * 
	 * @return the site's location
	 */
	URI publish() throws Exception {
		new File(source, "plugins").mkdirs();
		String repo = dir.toURI().toString();
		new FeaturesAndBundlesPublisherApplication().run(new String[] { "-source", source.getPath(), "-metadataRepository",
				repo, "-artifactRepository", repo, "-publishArtifacts" });
		write(new File(dir, "site.xml"), siteXML + "</site>\n");
		return dir.toURI();
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
