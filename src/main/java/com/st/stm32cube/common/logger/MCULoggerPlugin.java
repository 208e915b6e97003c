package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Logging for all the plugins: to the Eclipse log, and to the user in an error dialog.
 */
public class MCULoggerPlugin {

	/** Log an exception of the plugin pluginId in the Eclipse log */
	public static void logException(String pluginId, Throwable e) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
	}

	/**
	 * Log an exception and show it in an error dialog on the UI thread; its status gives the details
	 */
	public static void errorDialog(String pluginId, String title, String message, Throwable e) {
		logException(pluginId, e);
		IStatus status = (e instanceof CoreException) ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, pluginId, e.getMessage(), e);
		Display display = Display.getDefault();
		display.syncExec(() -> ErrorDialog.openError(display.getActiveShell(), title, message, status));
	}
}
