/* Stand-in for CDT (not served): a project's build set-up, held in memory. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class ManagedBuildInfo implements IManagedBuildInfo, IManagedProject {
	final IProject project;
	final List<Configuration> configurations = new ArrayList<>();
	private Configuration defaultConfiguration;

	/** Creates the build set-up of the project; its configurations add themselves. */
	public ManagedBuildInfo(IProject project) {
		this.project = project;
		ManagedBuildManager.BUILD_INFOS.put(project, this);
	}

	@Override
	public void setDefaultConfiguration(String configName) {
		for (Configuration config : configurations) {
			if (config.getName().equals(configName)) {
				defaultConfiguration = config;
			}
		}
	}

	/** @return the configuration that a build of the project builds: the first one until another is set */
	public Configuration getDefaultConfiguration() {
		return defaultConfiguration != null ? defaultConfiguration : configurations.get(0);
	}

	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}
}
