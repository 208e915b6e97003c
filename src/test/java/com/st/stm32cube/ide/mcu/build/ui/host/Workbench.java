package com.st.stm32cube.ide.mcu.build.ui.host;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.FrameworkUtil;

/**
 * The host's part, inside the framework: a minimal workbench with the Project Explorer open. Error
 * dialogs are logged instead of waiting for a click.
 */
public class Workbench extends WorkbenchAdvisor {
	public static final String PROJECT_EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
	private static final CountDownLatch STARTED = new CountDownLatch(1);

	/** Runs the workbench on this thread until it is closed. */
	public static void run() {
		ErrorDialog.AUTOMATED_MODE = true;
		FrameworkUtil.getBundle(Workbench.class).getBundleContext().registerService(IApplicationContext.class,
				(IApplicationContext) Proxy.newProxyInstance(Workbench.class.getClassLoader(),
						new Class<?>[] { IApplicationContext.class },
						(proxy, method, args) -> "getArguments".equals(method.getName()) //$NON-NLS-1$
								? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0])
								: null),
				null);
		PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), new Workbench());
	}

	/** Waits until the workbench runs and its early startup is done. */
	public static void awaitStarted() throws InterruptedException {
		STARTED.await();
		Job.getJobManager().join("earlyStartup", null); //$NON-NLS-1$
	}

	public static void close() {
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		IDE.registerAdapters();
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "org.eclipse.team.ui.TeamSynchronizingPerspective"; //$NON-NLS-1$
	}

	@Override
	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	@Override
	public void postStartup() {
		try {
			// Builds run only when asked for, as in a C/C++ workbench.
			IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
			description.setAutoBuilding(false);
			ResourcesPlugin.getWorkspace().setDescription(description);
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().showView(PROJECT_EXPLORER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display.getCurrent().asyncExec(STARTED::countDown);
	}
}
