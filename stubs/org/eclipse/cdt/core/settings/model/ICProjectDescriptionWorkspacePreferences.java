/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescriptionWorkspacePreferences {
	int getConfigurationRelations();

	void setConfigurationRelations(int status);
}
