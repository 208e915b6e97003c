package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * The external tools plugin: where the tools are on this machine
 */
public class MCUExternalToolsPlugin {

	/** plugin ID, also the qualifier of its preferences */
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.externaltools"; //$NON-NLS-1$
	/** preference holding the tool-chain folder */
	public static final String COMPILER_LOCATION = "compilerLocation"; //$NON-NLS-1$

	/**
	 * @param project the project whose setting comes first, or null for the workspace setting
	 * @return the tool-chain folder; empty when not set, so that the tools are looked up in the PATH
	 */
	public static String getCompilerLocation(IProject project) {
		return Platform.getPreferencesService().getString(PLUGIN_ID, COMPILER_LOCATION, "", //$NON-NLS-1$
				project == null ? null : new IScopeContext[] { new ProjectScope(project) });
	}
}
