/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration extends IBuildObject {
	String getName();

	IConfiguration getParent();

	String getArtifactName();

	String getArtifactExtension();

	IBuildObjectProperties getBuildProperties();

	IToolChain getToolChain();
}
