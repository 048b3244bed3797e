/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.ic;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an update site's site.xml: the categories, from the category-def elements and from the
 * category elements inside each feature, in the order they first appear, each with the features
 * listed under it.
 */
public class SiteXMLParser {
	private final Map<String, SiteCategory> categories = new LinkedHashMap<String, SiteCategory>();

	public static SiteXMLParser parse(URL siteXML) throws IOException {
		SiteXMLParser parser = new SiteXMLParser();
		try (InputStream in = siteXML.openStream()) {
			Element site = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NodeList defs = site.getElementsByTagName("category-def");
			for (int d = 0; d < defs.getLength(); d++) {
				parser.category(((Element) defs.item(d)).getAttribute("name"));
			}
			NodeList features = site.getElementsByTagName("feature");
			for (int f = 0; f < features.getLength(); f++) {
				Element feature = (Element) features.item(f);
				NodeList cats = feature.getElementsByTagName("category");
				for (int c = 0; c < cats.getLength(); c++) {
					String name = ((Element) cats.item(c)).getAttribute("name");
					parser.category(name).getFeatures().add(new SiteFeature(feature.getAttribute("id")));
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not parse " + siteXML, e);
		}
		return parser;
	}

	private SiteCategory category(String name) {
		return categories.computeIfAbsent(name, SiteCategory::new);
	}

	public List<SiteCategory> getCategories() {
		return new ArrayList<SiteCategory>(categories.values());
	}
}
