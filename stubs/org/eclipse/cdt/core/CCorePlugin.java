/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.core;

import java.util.Arrays;
import java.util.regex.Matcher;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionWorkspacePreferences;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class CCorePlugin implements ICProjectDescriptionManager {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core";
	/** The workspace configuration relation, 1 (independent) by default */
	private static final String CONFIG_RELATIONS = "configRelations";
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this;
	}

	/** @return the project's configurations, or null for a project with no build information */
	public ICProjectDescription getProjectDescription(IProject project) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		return info == null ? null : () -> Arrays.stream(info.getManagedProject().getConfigurations())
				.map(ICConfigurationDescription.class::cast).toArray(ICConfigurationDescription[]::new);
	}

	/** Knows ${ProjName} and ${ConfigName}. */
	public ICdtVariableManager getCdtVariableManager() {
		// Every other ${...} becomes nonexistentMacrosValue and listDelimiter is ignored here,
		// whereas CDT resolves many more build and environment variables.
		return (value, nonexistentMacrosValue, listDelimiter, cfg) -> value
				.replace("${ProjName}", ((Configuration) cfg).getProject().getName()).replace("${ConfigName}", cfg.getName())
				.replaceAll("\\$\\{\\w+\\}", Matcher.quoteReplacement(nonexistentMacrosValue));
	}

	@Override
	public ICProjectDescriptionWorkspacePreferences getProjectDescriptionWorkspacePreferences(boolean write) {
		WorkspacePreferences prefs = new WorkspacePreferences();
		// The write flag is ignored, so the result can always be changed, unlike CDT, where
		// preferences got with false are read-only.
		prefs.relations = InstanceScope.INSTANCE.getNode(PLUGIN_ID).getInt(CONFIG_RELATIONS, 1);
		return prefs;
	}

	@Override
	public void setProjectDescriptionWorkspacePreferences(ICProjectDescriptionWorkspacePreferences prefs,
			boolean updateProjects, IProgressMonitor monitor) {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		// updateProjects and monitor are ignored here; in CDT, true for updateProjects also
		// applies the change to the projects.
		node.putInt(CONFIG_RELATIONS, prefs.getConfigurationRelations());
		try {
			node.flush();
		} catch (BackingStoreException e) {
			Platform.getLog(CCorePlugin.class).error(e.getMessage(), e);
		}
	}

	private static class WorkspacePreferences implements ICProjectDescriptionWorkspacePreferences {
		int relations;

		@Override
		public int getConfigurationRelations() {
			return relations;
		}

		@Override
		public void setConfigurationRelations(int status) {
			relations = status;
		}
	}
}
