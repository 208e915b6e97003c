/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class CUIPlugin {
	private static final CUIPlugin DEFAULT = new CUIPlugin();
	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.cdt.ui");

	private CUIPlugin() {
		// The build console is cleared before each build unless the user says otherwise.
		store.setDefault("clearConsole", true);
	}

	public static CUIPlugin getDefault() {
		return DEFAULT;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
