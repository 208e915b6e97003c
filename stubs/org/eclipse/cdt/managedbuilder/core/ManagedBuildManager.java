/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

public class ManagedBuildManager {
	/** The build set-up of each project, which CDT reads from .cproject; here it is made in memory. */
	static final Map<IProject, ManagedBuildInfo> BUILD_INFOS = new ConcurrentHashMap<>();

	/** @return the project's build information, or null for a project with none */
	public static IManagedBuildInfo getBuildInfo(IProject project) {
		return BUILD_INFOS.get(project);
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration config) {
		return (Configuration) config;
	}
}
