package com.st.stm32cube.ide.mcu.build;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The build plugin
 */
public class MCUBuildPlugin {

	/** plugin ID */
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.build"; //$NON-NLS-1$
	/** extension point of the default providers, read by the build */
	public static final String DEFAULT_PROVIDERS_ID = PLUGIN_ID + ".defaultProviders"; //$NON-NLS-1$

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/** @return the folder of this plugin in the Eclipse configuration area (created if missing) */
	public static File getPluginConfigurationLocation() {
		File location = new File(Platform.getConfigurationLocation().getURL().getFile(), PLUGIN_ID);
		location.mkdirs();
		return location;
	}

	/** Print a message when the debug option, such as PLUGIN_ID/build_configuration, is on */
	public static void debugLog(String option, String message) {
		if (Boolean.parseBoolean(Platform.getDebugOption(option))) {
			System.out.println(message);
		}
	}

	/** Log an exception in the Eclipse log */
	public static void log(Throwable e) {
		Platform.getLog(MCUBuildPlugin.class).error(e.getMessage(), e);
	}

	/**
	 * @return the first provider of the given type contributed to the default providers extension point
	 * @throws CoreException if none is contributed or it cannot be created
	 */
	public static <T> T getDefaultProvider(Class<T> type) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(DEFAULT_PROVIDERS_ID)) {
			Object provider = element.createExecutableExtension("class"); //$NON-NLS-1$
			if (type.isInstance(provider)) {
				return type.cast(provider);
			}
		}
		throw new CoreException(Status.error("No default provider for " + type.getName())); //$NON-NLS-1$
	}
}
