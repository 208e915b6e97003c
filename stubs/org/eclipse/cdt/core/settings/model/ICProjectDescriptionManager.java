/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICProjectDescriptionManager {
	ICProjectDescriptionWorkspacePreferences getProjectDescriptionWorkspacePreferences(boolean write);

	void setProjectDescriptionWorkspacePreferences(ICProjectDescriptionWorkspacePreferences prefs,
			boolean updateProjects, IProgressMonitor monitor);
}
