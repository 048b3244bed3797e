package com.ibm.ccl.help.p2connector.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns site locations given by users into URIs.
 */
public class URIUtil {
	private static final String SITEXML = "site.xml"; //$NON-NLS-1$

	/**
	 * @return the URI of a location with a scheme, such as "file:/sites/docs/", or of a plain
	 *         file path
	 */
	public static URI toURI(String location) throws URISyntaxException {
		URI uri = new URI(location);
		return uri.getScheme() != null ? uri : new File(location).toURI();
	}

	/**
	 * @return the site.xml of the site, whether the location names it already, ends in a slash
	 *         or not
	 */
	public static String ensureSiteXML(String site) {
		if (site.endsWith(SITEXML))
			return site;
		return site.endsWith("/") ? site + SITEXML : site + '/' + SITEXML; //$NON-NLS-1$
	}

	public static URI ensureSiteXML(URI site) {
		return URI.create(ensureSiteXML(site.toString()));
	}
}
