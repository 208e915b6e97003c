/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICProjectDescriptionManager {
	ICProjectDescriptionWorkspacePreferences getProjectDescriptionWorkspacePreferences(boolean write);

	void setProjectDescriptionWorkspacePreferences(ICProjectDescriptionWorkspacePreferences prefs,
			boolean updateProjects, IProgressMonitor monitor);
}
