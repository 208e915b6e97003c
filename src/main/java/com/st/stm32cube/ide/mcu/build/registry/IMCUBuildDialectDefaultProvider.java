package com.st.stm32cube.ide.mcu.build.registry;

/**
 * Provides the user's language dialects, contributed to the build plugin's default providers
 * extension point. An empty value means the dialect is left as it is.
 */
public interface IMCUBuildDialectDefaultProvider {

	/**
	 * @return the C dialect a C project takes, or the empty string
	 */
	String isCDialectCProjectMustBeChanged();

	/**
	 * @return the C++ dialect a C++ project takes, or the empty string
	 */
	String isCPPDialectCPPProjectMustBeChanged();
}
