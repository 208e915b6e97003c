package com.st.stm32cube.ide.mcu.build.ui.handlers;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;

import java.lang.instrument.IllegalClassFormatException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler to change the dialect option of the selected project from
 * C++ to C / C to C++.
 */
public class ConvertToCCpp extends AbstractHandler {

	/** command ID for the C to C++ and C++ to C convertion */
	public static final String COMMAND_ID = "com.st.stm32cube.ide.mcu.build.ui.commands.convert2ccpp"; //$NON-NLS-1$
	/** command parameter Id used to describe the convertion to operate */
	public static final String CONVERT_TYPE_PARAM = "com.st.stm32cube.ide.mcu.build.ui.commands.convert2ccpp.type"; //$NON-NLS-1$
	/** command parameter value for the C++ to C convertion */
	public static final String CONVERT_TYPE_VALUE_C = CONVERT_TYPE_PARAM + ".c"; //$NON-NLS-1$
	/** command parameter value for the C to C++ convertion */
	public static final String CONVERT_TYPE_VALUE_CPP = CONVERT_TYPE_PARAM + ".cpp"; //$NON-NLS-1$

	/**
	 * Handle the execution of a C to C++ / C++ to C convertion
	 *
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The selection comes from the active window's selection service, not from the event's own
		// selection.
		ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getSelectionService().getSelection();

		// --- Get selected project
		Object selObj = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		// instanceof is false for null, so an empty or a text selection also stops here. The problem
		// is only logged and no dialog is shown.
		if (!(selObj instanceof IAdaptable)) {
			MCULoggerPlugin.logException(MCUBuildPlugin.getUniqueIdentifier(),
					new IllegalClassFormatException("unexpected selection (null or unknown type)")); //$NON-NLS-1$
			// --- Stop there!
			return null;
		}
		// getAdapter returns null for elements that cannot be seen as a project, such as a plain
		// file entry.
		IProject project = ((IAdaptable) selObj).getAdapter(IProject.class);
		if (project == null) {
			MCULoggerPlugin.logException(MCUBuildPlugin.getUniqueIdentifier(),
					new IllegalArgumentException("Project is null")); //$NON-NLS-1$
			// --- Stop there!
			return null;
		}

		// --- find out language to operate
		String convertType = event.getParameter(CONVERT_TYPE_PARAM);
		// The project language is set before the build settings are converted. If the conversion
		// throws, the language change has already been applied.
		try {
			// --- do C to C++ and C++ to C convertions
			if (CONVERT_TYPE_VALUE_C.equals(convertType)) {
				ProjectUtilities.setProjectLanguage(project, ProjectUtilities.ProjectLanguage.C);
				BuildSetupUtilities.convertToC(project);
			} else if (CONVERT_TYPE_VALUE_CPP.equals(convertType)) {
				ProjectUtilities.setProjectLanguage(project, ProjectUtilities.ProjectLanguage.CPP);
				BuildSetupUtilities.convertToCpp(project);
			} else {
				// A missing or unknown parameter value is only logged. The handler then returns
				// normally with nothing changed.
				MCULoggerPlugin.logException(MCUBuildPlugin.getUniqueIdentifier(), new IllegalArgumentException(
						String.format("Unsupported convertion type '%s'", convertType))); //$NON-NLS-1$
			}
			
		} catch (CoreException|BuildException e) {
			// This is reached only after one of the two branches threw, so convertType is the C or
			// the C++ value. Anything other than the C value is reported as "C++".
			ErrorDialog.openError(HandlerUtil.getActiveWorkbenchWindow(event).getShell(), "Failed to convert...",
					String.format("Failed to convert project to '%s'", 
							(CONVERT_TYPE_VALUE_C.equals(convertType) ? "C" : "C++")), 
						new Status(IStatus.ERROR, MCUBuildPlugin.getUniqueIdentifier(), e.getMessage(), e));
			return null;
		}

		// The handler always returns null. The outcome is visible only through the log or the
		// error dialog.
		return null;
	}
}
