/*
 * Holds the build plugin's UI texts as public static strings that NLS fills by field name from the
 * message bundle named after this class's canonical name. Nothing creates an instance; callers
 * read the fields directly, as the restore-defaults error dialog does with the last three.
 */
package com.st.stm32cube.ide.mcu.build.ui;

import org.eclipse.osgi.util.NLS;

public class UiMessages extends NLS {

	static {
		// Runs when the class loads, so every field is filled before its first read.
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}

	private UiMessages() {
	}

	public static String PreferencePage_CDialect_PageDescription_Label;
	
	public static String PreferencePage_CDialect_Note_Text;

	public static String PreferencePage_Build_Enable;
	public static String PreferencePage_Build_UseOptimalJobs;
	public static String PreferencePage_Build_UseParallelJobs;
	public static String PreferencePage_Build_UseUnlimitedJobs;

	public static String PreferencePage_Note_Label;

	public static String BuildSettingsTargetDefinitionTab_Tab_Label;
	public static String BuildSettingsTargetDefinitionTab_UpdateTargetWarning_Text;
	public static String BuildSettingsTargetDefinitionTab_UpdateTargetAdvice_Text;
	public static String BuildSettingsTargetDefinitionTab_InvalidTarget_Text;
	public static String BuildSettingsTargetDefinitionTab_TargetDefinition_PushButton_Label;

	public static String BuildSettings_RestoreDefaults_Error_Dialog_Title; 
	public static String BuildSettings_RestoreDefaults_Error_Dialog_Text; 
	public static String BuildSettings_RestoreDefaults_Error_UnSupported_Dialog_Details_Text; 
}
