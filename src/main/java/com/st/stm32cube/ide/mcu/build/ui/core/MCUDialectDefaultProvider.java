package com.st.stm32cube.ide.mcu.build.ui.core;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildDialectDefaultProvider;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Provide default values for the PROJECT-SPECIFIC preferences on languages dialects.
 * This is the ui implementation
 *
 */
public class MCUDialectDefaultProvider implements IMCUBuildDialectDefaultProvider {

	/* Preference store of the Preferences plugin */
	private IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
	
	/**
	 * Returns the raw string stored for the C dialect option, not a boolean. When the store has
	 * neither a value nor a default, JFace returns the empty string.
	 */
	@Override
	public String isCDialectCProjectMustBeChanged() {
		return store.getString("SystemWorkbench.userCDialectCompilerOption");
	}
    
	/**
	 * Same as the C case, for C++ projects. An unset key yields the empty string.
	 */
	@Override
	public String isCPPDialectCPPProjectMustBeChanged() {
		return store.getString("SystemWorkbench.userCppDialectForCPPProjectCompilerOption");
	}
}
