package com.st.stm32cube.ide.common.services.build;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * Applies build inputs to a configuration
 */
public class BuildSetupService {

	/**
	 * Set each input on the option of the configuration's tool-chain that it names
	 *
	 * @throws BuildException for an input naming no option of the tool-chain
	 */
	public static void doBuildSetup(IConfiguration config, BuildInputs inputs, boolean saveConfigDesc)
			throws BuildException {
		for (Map.Entry<String, String> input : inputs.values.entrySet()) {
			setOption(config, input.getKey(), input.getValue());
		}
	}

	/**
	 * Set the value of the option of the configuration's tool-chain
	 *
	 * @throws BuildException if the tool-chain has no such option
	 */
	public static void setOption(IConfiguration config, String optionId, String value) throws BuildException {
		IOption option = config.getToolChain().getOptionBySuperClassId(optionId);
		if (option == null) {
			throw new BuildException(String.format("No option '%s' in configuration '%s'", optionId, config.getName())); //$NON-NLS-1$
		}
		option.setValue(value);
	}
}
