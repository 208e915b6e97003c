/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class CUIPlugin {
	private static final CUIPlugin DEFAULT = new CUIPlugin();
	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.cdt.ui"); //$NON-NLS-1$

	private CUIPlugin() {
		// The build console is cleared before each build unless the user says otherwise.
		store.setDefault("clearConsole", true); //$NON-NLS-1$
	}

	public static CUIPlugin getDefault() {
		return DEFAULT;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
