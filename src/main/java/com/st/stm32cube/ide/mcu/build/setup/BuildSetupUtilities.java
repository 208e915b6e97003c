package com.st.stm32cube.ide.mcu.build.setup;

import com.st.stm32cube.ide.common.services.build.BuildSetupService;
import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildDialectDefaultProvider;

import java.util.Optional;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Build settings utilities
 */
public class BuildSetupUtilities {

	/** tool-chain option holding the tools prefix, such as arm-none-eabi- */
	public static final String PREFIX_OPTION_ID = "com.st.stm32cube.ide.mcu.option.prefix"; //$NON-NLS-1$
	/** tool-chain option holding the C dialect */
	public static final String C_DIALECT_OPTION_ID = "com.st.stm32cube.ide.mcu.option.cdialect"; //$NON-NLS-1$
	/** tool-chain option holding the C++ dialect */
	public static final String CPP_DIALECT_OPTION_ID = "com.st.stm32cube.ide.mcu.option.cppdialect"; //$NON-NLS-1$

	/** Convert the build settings of every configuration of the project to C */
	public static void convertToC(IProject project) throws CoreException, BuildException {
		setDialect(project, C_DIALECT_OPTION_ID,
				MCUBuildPlugin.getDefaultProvider(IMCUBuildDialectDefaultProvider.class).isCDialectCProjectMustBeChanged());
	}

	/** Convert the build settings of every configuration of the project to C++ */
	public static void convertToCpp(IProject project) throws CoreException, BuildException {
		setDialect(project, CPP_DIALECT_OPTION_ID, MCUBuildPlugin
				.getDefaultProvider(IMCUBuildDialectDefaultProvider.class).isCPPDialectCPPProjectMustBeChanged());
	}

	private static void setDialect(IProject project, String optionId, String dialect)
			throws CoreException, BuildException {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			throw new CoreException(Status.error("No build settings in " + project.getName())); //$NON-NLS-1$
		}
		// --- an empty dialect: the user's preference keeps the project's own dialect
		if (dialect.isEmpty()) {
			return;
		}
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			BuildSetupService.setOption(config, optionId, dialect);
		}
	}

	/** @return the tools prefix of the configuration's tool-chain, if it has one */
	public static Optional<String> getPrefix(IConfiguration config) throws BuildException {
		IOption option = config.getToolChain().getOptionBySuperClassId(PREFIX_OPTION_ID);
		return option == null ? Optional.empty() : Optional.of(option.getStringValue());
	}
}
