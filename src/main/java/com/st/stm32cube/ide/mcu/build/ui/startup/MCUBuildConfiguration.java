package com.st.stm32cube.ide.mcu.build.ui.startup;

import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionWorkspacePreferences;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.ui.IStartup;

/**
 * This startup plugin sets the workspace project description preferences so
 * that the indexer uses the active build configuration.
 * 
 * It is applied only once: a flag stored in the plugin dialog settings records
 * that it has been done.
 *
 */
public class MCUBuildConfiguration implements IStartup {

	/** key for information in the internal plugin dialog settings */
	public static final String KEY = "activeBuildConf"; //$NON-NLS-1$

	/** entry method of the plugin */
	public void earlyStartup() {
		// This runs on every early startup. The stored flag keeps the indexer change to the first
		// run.
		useActiveBuildConfiguration();
	}

	/**
	 * set the indexer to use active build configuration for indexing (if it not
	 * yet set)
	 */
	private void useActiveBuildConfiguration() {
		// If the manager or the preferences are null, nothing is done and no flag is written, so
		// the change is tried again next startup.
		ICProjectDescriptionManager prjDescMgr = CCorePlugin.getDefault().getProjectDescriptionManager();
		if (prjDescMgr != null) {
			ICProjectDescriptionWorkspacePreferences prefs = prjDescMgr
					.getProjectDescriptionWorkspacePreferences(true);
			if (prefs != null) {
				// --- get dialog settings and use `activeBuildConf' key
				DialogSettings dialogSettings = getDialogSettings();
				// Only the key's presence matters. Any stored value, even "false", marks the
				// change as done.
				String stringValue = dialogSettings.get(KEY);

				// --- not set yet
				if (stringValue == null) {
					// --- define to use active build configuration for indexer (relation 2)
					prefs.setConfigurationRelations(2);
					// This is applied to the workspace before the flag is saved. If saving fails,
					// relation 2 is set again next startup, replacing any choice the user made
					// meanwhile.
					prjDescMgr.setProjectDescriptionWorkspacePreferences(prefs, false, new NullProgressMonitor());

					// The value itself is never checked; only the key's presence is tested.
					dialogSettings.put(KEY, "true"); //$NON-NLS-1$
					storeSettings(dialogSettings);
				}
			}
		}
	}

	/**
	 * @return the File instance of the dialog settings for the plugin this
	 *         plugin comes with
	 */
	private File getDialogSettingsFile() {
		// Start creating the file name
		File plugConfLoc = MCUBuildPlugin.getPluginConfigurationLocation();
		// The file is named after this class, e.g. MCUBuildConfiguration.xml, inside the plugin
		// configuration location.
		return new File(plugConfLoc, MCUBuildConfiguration.class.getSimpleName() + ".xml"); //$NON-NLS-1$
	}

	/**
	 * Read plug-in settings from dedicated file
	 *
	 * @return a DialogSettings instance for the plugin this plugin comes with
	 */
	private DialogSettings getDialogSettings() {

		// --- Get indexer settings file for the plugin this plugin comes with
		File settingsFile = getDialogSettingsFile();

		// --- Initialize dialog settings
		DialogSettings dialogSettings = new DialogSettings(MCUBuildConfiguration.class.getName());

		// --- Load file is exists (create an empty instance if it does not exist)
		if (settingsFile.exists()) {
			// A read failure is only logged. The empty settings returned then make the key read
			// null, so the change is reapplied.
			try {
				dialogSettings.load(settingsFile.getAbsolutePath());
				MCUBuildPlugin.debugLog("com.st.stm32cube.ide.mcu.build/build_configuration", //$NON-NLS-1$
						String.format("Loaded build configuration for the indexer from '%s'", //$NON-NLS-1$
								settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				MCUBuildPlugin.log(e);
			}
		}

		// Never null. The settings are empty when the file is missing or unreadable.
		return dialogSettings;
	}

	/**
	 * Save settings into file
	 *
	 * @param dialogSettings
	 *            the settings to saved
	 */
	private void storeSettings(DialogSettings dialogSettings) {

		// The only caller passes a non-null instance.
		if (dialogSettings != null) {
			// --- Get settings file to be used
			File settingsFile = getDialogSettingsFile();

			// A write failure is only logged, so the flag is lost and the change repeats next
			// startup.
			try {
				// --- Save settings
				dialogSettings.save(settingsFile.getAbsolutePath());
				MCUBuildPlugin.debugLog("com.st.stm32cube.ide.mcu.build/build_configuration", //$NON-NLS-1$
						String.format("Saved build configuration for the indexer into '%s'", //$NON-NLS-1$
								settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				// --- Report error
				MCUBuildPlugin.log(e);
			}
		}
	}
}
