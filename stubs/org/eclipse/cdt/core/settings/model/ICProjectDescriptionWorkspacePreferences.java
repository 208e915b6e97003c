/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescriptionWorkspacePreferences {
	int getConfigurationRelations();

	void setConfigurationRelations(int status);
}
