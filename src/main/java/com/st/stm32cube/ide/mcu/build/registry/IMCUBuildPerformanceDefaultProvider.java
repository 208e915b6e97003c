package com.st.stm32cube.ide.mcu.build.registry;

import org.eclipse.core.runtime.CoreException;

/**
 * Provides the user's parallel build settings, contributed to the build plugin's default providers
 * extension point.
 */
public interface IMCUBuildPerformanceDefaultProvider {

	boolean isParallelBuildEnabled() throws CoreException;

	boolean isOptimalParallelBuildEnabled() throws CoreException;

	boolean isParallelBuildJobCountEnabled() throws CoreException;

	String getParallelBuildJobCount() throws CoreException;

	boolean isParallelBuildUnlimitedJobCountEnabled() throws CoreException;
}
