package com.st.stm32cube.ide.mcu.build.ui.setup.options;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.services.build.BuildInputs;
import com.st.stm32cube.ide.common.services.build.BuildSetupService;
import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.ui.UiMessages;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionDefaultValueGenerator;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * CDT default-value generator for build options. The project it acts on is taken from the
 * workbench selection, not from the option.
 */
public class OptionsDefaultGenerator implements IOptionDefaultValueGenerator {

	/**
	 * Method to generate the default value for an option
	 * Currently it is used only to generate the default value for the Builder Settings options.
	 *
	 * @param option the option to generate the default value for
	 * @return Object holding the default value, null if not generated
	 */
	@Override
	public Object generateDefaultValue(IOption option) {
		// With no selected resource, or a project that does not exist, no default is generated and
		// null is returned.
		IProject project = getCurrentSelectedProject();
		if ((project != null) && (project.exists())) {
			IConfiguration config = null;
			IToolChain toolChain = null;

			// retrieve the option parent
			IBuildObject parent = option.getParent();
			// Only options whose direct parent is a toolchain are handled. Options held by a tool
			// leave config null and return null.
			if (parent instanceof IToolChain) {
				toolChain = (IToolChain) parent;
				config = toolChain.getParent();
			}

			if (config == null)
				return null;
			
			try {
				// Only the build-option-defaults option triggers a new build setup; any other
				// option just returns its current value. A BuildException from the lookup is
				// caught below.
				if (option.getBaseId().equals(ToolChainHelper.getToolChainInfo(config).getBuildOptionDefaultsId())) {
					try {
						// An empty value holds no build inputs to restore. The user gets an error
						// dialog, and the empty value is still returned below.
						if (option.getStringValue().isEmpty()) {
							MCULoggerPlugin.errorDialog(MCUBuildPlugin.getUniqueIdentifier(),
									UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Title,
									UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Text,
									new CoreException(new Status(Status.ERROR, MCUBuildPlugin.getUniqueIdentifier(), 
											/* Message: Not supported value */ 
											UiMessages.BuildSettings_RestoreDefaults_Error_UnSupported_Dialog_Details_Text)));
						} else {
							/* Create the buildInputs from the option's value string */
							BuildInputs buildInputs = BuildInputs.fromString(project, option.getStringValue());
							/* Apply build settings to the config - do NOT yet save the configDescription ! */
							BuildSetupService.doBuildSetup(config, buildInputs, false/* saveConfigDesc */);
						}
					} catch (CoreException | BuildException e) {
						// Setup failures are shown to the user. Execution then continues and the
						// option's current value is returned.
						MCULoggerPlugin.errorDialog(MCUBuildPlugin.getUniqueIdentifier(),
								UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Title,
								UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Text,
								e);
					}
				}
			} catch (BuildException e) {
				// Failure to resolve the toolchain info is only logged, with no dialog.
				MCULoggerPlugin.logException(MCUBuildPlugin.getUniqueIdentifier(), e);
				return null;
			}
			
			/* return the option's current value */
			return option.getValue();
		}
		// No usable selected project.
		return null;
	}

	/**
	 * Get the current selected project
	 *
	 * @return the IProject for the current selected resource
	 */
	private static IProject getCurrentSelectedProject() {
		// Stays null when there is no active window, for example off the UI thread, or when the
		// first selected element is not a resource.
		IProject project = null;
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (win != null) {
			ISelectionService selectionService = win.getSelectionService();
			ISelection selection = selectionService.getSelection();
			if (selection instanceof IStructuredSelection) {
				// Only the first element counts. With several selected resources, the first one's
				// project is used.
				Object element = ((IStructuredSelection) selection).getFirstElement();
				if (element instanceof IResource) {
					// Any resource, whether file, folder or project, resolves to its containing
					// project.
					project = ((IResource) element).getProject();
				}
			}
		}
		return project;
	}
}
