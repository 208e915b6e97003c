package com.st.stm32cube.ide.mcu.toolchain;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Knowledge of the MCU tool-chains
 */
public class ToolChainHelper {

	/** the GNU tools for ARM tool-chain */
	public static final String GNU_ARM_TOOLCHAIN_ID = "com.st.stm32cube.ide.mcu.toolchain.gnuarm"; //$NON-NLS-1$

	/**
	 * @param config a configuration
	 * @return the information on the configuration's tool-chain
	 * @throws BuildException if the tool-chain is not an MCU one
	 */
	public static ToolChainInfo getToolChainInfo(IConfiguration config) throws BuildException {
		String toolChainId = config.getToolChain().getId();
		if (!GNU_ARM_TOOLCHAIN_ID.equals(toolChainId)) {
			throw new BuildException(String.format("Unknown tool-chain '%s'", toolChainId)); //$NON-NLS-1$
		}
		return () -> "com.st.stm32cube.ide.mcu.option.builddefaults"; //$NON-NLS-1$
	}

	/** information on a tool-chain */
	public interface ToolChainInfo {
		/** @return the base id of the tool-chain option holding the build defaults */
		String getBuildOptionDefaultsId();
	}
}
