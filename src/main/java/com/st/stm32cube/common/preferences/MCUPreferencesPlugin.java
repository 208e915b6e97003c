package com.st.stm32cube.common.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The preferences plugin: it holds the user's preferences that the other plugins read.
 */
public class MCUPreferencesPlugin {

	/** plugin ID, also the qualifier of its preferences */
	public static final String PLUGIN_ID = "com.st.stm32cube.common.preferences"; //$NON-NLS-1$

	private static final MCUPreferencesPlugin DEFAULT = new MCUPreferencesPlugin();

	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);

	/** @return the shared instance */
	public static MCUPreferencesPlugin getDefault() {
		return DEFAULT;
	}

	/** @return the store of the workspace (instance scope) preferences of this plugin */
	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
