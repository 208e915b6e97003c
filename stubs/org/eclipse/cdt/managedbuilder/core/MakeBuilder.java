/* Stand-in for CDT's managed builder (not served): make, or make clean, in the default configuration's folder. */
package org.eclipse.cdt.managedbuilder.core;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

public class MakeBuilder extends IncrementalProjectBuilder {

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		make(monitor, "all");
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		make(monitor, "clean");
	}

	private void make(IProgressMonitor monitor, String target) throws CoreException {
		ManagedBuildInfo info = ManagedBuildManager.BUILD_INFOS.get(getProject());
		if (info == null) {
			return;
		}
		IFolder folder = getProject().getFolder(info.getDefaultConfiguration().getName());
		int exit;
		try {
			// Output goes to the test process's own streams through inheritIO, whereas CDT writes
			// build output to its build console.
			exit = new ProcessBuilder("make", target).directory(folder.getLocation().toFile()).inheritIO().start()
					.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
		folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		if (exit != 0) {
			throw new CoreException(Status.error("make " + target + " failed in " + folder));
		}
	}
}
