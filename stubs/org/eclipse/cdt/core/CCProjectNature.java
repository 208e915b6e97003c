/* Stand-in for CDT (not served): the C++ nature, which here only marks a project as C++. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class CCProjectNature implements IProjectNature {
	private IProject project;

	@Override
	public void configure() {
		// Nothing to set up: the stand-in builder builds C and C++ projects alike.
	}

	@Override
	public void deconfigure() {
		// Nothing was set up.
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
