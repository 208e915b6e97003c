package com.st.stm32cube.common.projectcreation.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Project set-up utilities
 */
public class ProjectUtilities {

	/** nature of the C++ projects (a C project has only the C nature) */
	public static final String CC_NATURE = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

	/** language of a project */
	public enum ProjectLanguage {
		C, CPP
	}

	/**
	 * Set the project language: a C++ project has the C++ nature, a C project has not
	 */
	public static void setProjectLanguage(IProject project, ProjectLanguage language) throws CoreException {
		IProjectDescription description = project.getDescription();
		List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
		natures.remove(CC_NATURE);
		if (language == ProjectLanguage.CPP) {
			natures.add(CC_NATURE);
		}
		description.setNatureIds(natures.toArray(new String[0]));
		project.setDescription(description, null);
	}
}
