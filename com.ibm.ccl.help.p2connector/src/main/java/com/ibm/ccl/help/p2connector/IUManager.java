package com.ibm.ccl.help.p2connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Finds the units of a profile or metadata repository and wraps them as {@link IU}s of that
 * source.
 */
public class IUManager {

	/**
	 * @return every unit of the source
	 */
	public static List<IU> getIUs(IQueryable<IInstallableUnit> source) {
		return wrap(source, source.query(QueryUtil.ALL_UNITS, null));
	}

	/**
	 * @return the features of the source, one feature group each, with or without a category
	 */
	public static List<IU> getUAFeatureIUs(IQueryable<IInstallableUnit> source) {
		List<IU> features = new ArrayList<IU>();
		List<IU> ius = getIUs(source);
		for (int i = 0; i < ius.size(); i++) {
			if (ius.get(i).getId().endsWith(".feature.group")) { //$NON-NLS-1$
				features.add(ius.get(i));
			}
		}
		return features;
	}

	/**
	 * @return the features of the source whose category is in the list
	 */
	public static List<IU> getCategorizedIUs(IQueryable<IInstallableUnit> source, List categories) {
		List<IU> ius = new ArrayList<IU>();
		List<IU> features = getUAFeatureIUs(source);
		for (int f = 0; f < features.size(); f++) {
			if (categories.contains(features.get(f).getCategory())) {
				ius.add(features.get(f));
			}
		}
		return ius;
	}

	/**
	 * @return the installed features of the categories and the units they hold, less the units
	 *         that a feature of another category also holds
	 */
	public static List<IU> getUncommonIUs(IQueryable<IInstallableUnit> profile, List categories) {
		List<IU> removed = new ArrayList<IU>();
		List<IU> kept = new ArrayList<IU>();
		List<IU> features = getUAFeatureIUs(profile);
		for (int f = 0; f < features.size(); f++) {
			addWithContents(features.get(f), categories.contains(features.get(f).getCategory()) ? removed : kept);
		}
		removed.removeAll(kept);
		return removed;
	}

	/**
	 * Adds the feature and what it holds: its feature jar, its plug-ins and its included
	 * features with their contents. The plug-ins' own requirements are not followed.
	 */
	private static void addWithContents(IU feature, List<IU> list) {
		if (list.contains(feature))
			return;
		list.add(feature);
		List<IU> dependents = feature.getDependentList();
		for (int d = 0; d < dependents.size(); d++) {
			if (dependents.get(d).getId().endsWith(".feature.group")) { //$NON-NLS-1$
				addWithContents(dependents.get(d), list);
			} else if (!list.contains(dependents.get(d))) {
				list.add(dependents.get(d));
			}
		}
	}

	/**
	 * @return the unit of the source with this id, or null
	 */
	public static IU getIU(IQueryable<IInstallableUnit> source, String id) {
		List<IU> ius = wrap(source, source.query(QueryUtil.createIUQuery(id), null));
		return ius.isEmpty() ? null : ius.get(0);
	}

	private static List<IU> wrap(IQueryable<IInstallableUnit> source, IQueryResult<IInstallableUnit> result) {
		List<IU> ius = new ArrayList<IU>();
		Iterator<IInstallableUnit> it = result.iterator();
		while (it.hasNext()) {
			ius.add(new IU(it.next(), source));
		}
		return ius;
	}
}
