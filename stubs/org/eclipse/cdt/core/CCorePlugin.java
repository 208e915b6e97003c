/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.core;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$
	/** Instance preference that keeps the workspace configuration relation; 1 (independent) by default. */
	public static final String CONFIG_RELATIONS = "configRelations"; //$NON-NLS-1$
	private static final CCorePlugin DEFAULT = new CCorePlugin();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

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
		return (value, nonexistentMacrosValue, listDelimiter, cfg) -> {
			Map<String, String> variables = Map.of("ProjName", ((Configuration) cfg).getProject().getName(), //$NON-NLS-1$
					"ConfigName", cfg.getName()); //$NON-NLS-1$
			return VARIABLE.matcher(value).replaceAll(
					m -> Matcher.quoteReplacement(variables.getOrDefault(m.group(1), nonexistentMacrosValue)));
		};
	}

	@Override
	public ICProjectDescriptionWorkspacePreferences getProjectDescriptionWorkspacePreferences(boolean write) {
		int[] relations = { InstanceScope.INSTANCE.getNode(PLUGIN_ID).getInt(CONFIG_RELATIONS, 1) };
		return new ICProjectDescriptionWorkspacePreferences() {
			@Override
			public int getConfigurationRelations() {
				return relations[0];
			}

			@Override
			public void setConfigurationRelations(int status) {
				relations[0] = status;
			}
		};
	}

	@Override
	public void setProjectDescriptionWorkspacePreferences(ICProjectDescriptionWorkspacePreferences prefs,
			boolean updateProjects, IProgressMonitor monitor) {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		node.putInt(CONFIG_RELATIONS, prefs.getConfigurationRelations());
		try {
			node.flush();
		} catch (BackingStoreException e) {
			Platform.getLog(CCorePlugin.class).error(e.getMessage(), e);
		}
	}
}
