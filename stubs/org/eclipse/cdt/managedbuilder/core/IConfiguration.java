/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration extends IBuildObject {
	String getName();

	IConfiguration getParent();

	String getArtifactName();

	String getArtifactExtension();

	IBuildObjectProperties getBuildProperties();

	IToolChain getToolChain();
}
