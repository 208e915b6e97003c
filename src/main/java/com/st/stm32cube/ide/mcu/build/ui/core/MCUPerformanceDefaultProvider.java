/*
 * Reads each parallel-build default from the preferences plugin's shared store, using one fixed
 * key per method. The store is fetched once when the provider is built, but each value is read
 * fresh on every call.
 */
package com.st.stm32cube.ide.mcu.build.ui.core;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildPerformanceDefaultProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Provide default values for the PROJECT-SPECIFIC preferences on parallel build.
 * This is the ui implementation
 *
 */
public class MCUPerformanceDefaultProvider implements IMCUBuildPerformanceDefaultProvider {

	/* Preference store of the Preferences plugin */
	private IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();

	@Override
	public boolean isParallelBuildEnabled() throws CoreException {
		// IPreferenceStore.getBoolean yields false for a key with neither a stored nor a default
		// value, so an unset switch reads as off.
		return store.getBoolean("SystemWorkbench.userParallelBuildEnable");
	
	}

	@Override
	public boolean isOptimalParallelBuildEnabled() throws CoreException {
		return store.getBoolean("SystemWorkbench.userParallelBuildOptimalEnable");

	}

	@Override
	public boolean isParallelBuildJobCountEnabled() throws CoreException {
		return store.getBoolean("SystemWorkbench.userParallelBuildNbJobsEnable");
	}

	@Override
	public String getParallelBuildJobCount() throws CoreException {
		// The job count is returned as text, and turning it into a number is left to the caller.
		return store.getString("SystemWorkbench.userParallelBuildNbJobs");
	}

	@Override
	public boolean isParallelBuildUnlimitedJobCountEnabled() throws CoreException {
		return store.getBoolean("SystemWorkbench.userParallelBuildUlimitedEnable");
	}}
