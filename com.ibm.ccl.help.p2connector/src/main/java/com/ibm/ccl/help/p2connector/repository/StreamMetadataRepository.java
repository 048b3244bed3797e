package com.ibm.ccl.help.p2connector.repository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.metadata.spi.AbstractMetadataRepository;

/**
 * A metadata repository held in memory: it keeps the units the publisher adds, saves nothing
 * and writes itself as p2's metadata XML to a stream.
 */
public class StreamMetadataRepository extends AbstractMetadataRepository {
	private final Set<IInstallableUnit> units = new LinkedHashSet<IInstallableUnit>();

	public StreamMetadataRepository(IProvisioningAgent agent, String name, String type, String version,
			URI location, String description, String provider, Map<String, String> properties) {
		super(agent, name, type, version, location, description, provider, properties);
	}

	public void initialize(RepositoryState state) {
		// never loaded: it is only written
	}

	public boolean isModifiable() {
		return true;
	}

	public synchronized void addInstallableUnits(Collection<IInstallableUnit> installableUnits) {
		units.addAll(installableUnits);
	}

	public Collection<IRepositoryReference> getReferences() {
		return Collections.emptyList();
	}

	public synchronized IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
		return query.perform(units.iterator());
	}

	/**
	 * Writes the repository as p2's metadata XML; the stream is closed afterwards.
	 */
	public void write(OutputStream out) throws IOException {
		new MetadataRepositoryIO(getProvisioningAgent()).write(this, out);
	}
}
