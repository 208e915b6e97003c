package com.st.stm32cube.ide.common.services.build;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * The inputs of a build setup: values of tool-chain options, by option id
 */
public class BuildInputs {

	final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * Parse the build inputs of the project written as optionId=value pairs separated by ';'
	 *
	 * @throws CoreException for a pair with no option id
	 */
	public static BuildInputs fromString(IProject project, String value) throws CoreException {
		BuildInputs inputs = new BuildInputs();
		for (String pair : value.split(";")) { //$NON-NLS-1$
			int equals = pair.indexOf('=');
			if (equals <= 0) {
				throw new CoreException(Status.error(
						String.format("Bad build input '%s' for project '%s'", pair, project.getName()))); //$NON-NLS-1$
			}
			inputs.values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
		}
		return inputs;
	}
}
