package com.ibm.ccl.help.p2connector.repository;

import java.io.OutputStream;
import java.net.URI;
import java.util.Map;

import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * An artifact repository held in memory: it keeps the descriptors of what the publisher adds,
 * saves nothing, and writes itself as p2's artifacts XML to a stream. The artifacts' bytes are
 * not kept; the installation serves them from its own files (BundleHandler.writeBundle).
 */
public class StreamArtifactRepository extends SimpleArtifactRepository {

	public StreamArtifactRepository(IProvisioningAgent agent, String name, URI location, Map<String, String> properties) {
		super(agent, name, location, properties);
	}

	public boolean isModifiable() {
		return true;
	}

	public void save() {
		// kept in memory
	}

	/**
	 * @return a stream that drops the bytes and adds the descriptor when it is closed
	 */
	public OutputStream getOutputStream(final IArtifactDescriptor descriptor) {
		return new OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
			}

			public void close() {
				addDescriptor(descriptor, null);
			}
		};
	}

	/**
	 * Writes the artifact descriptors as p2's artifacts XML; the stream is closed afterwards.
	 */
	public void write(OutputStream out) {
		new SimpleArtifactRepositoryIO(getProvisioningAgent()).write(this, out);
	}
}
