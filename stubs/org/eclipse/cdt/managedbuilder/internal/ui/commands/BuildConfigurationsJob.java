/* Stand-in for CDT (not served): builds the given configurations in turn. */
package org.eclipse.cdt.managedbuilder.internal.ui.commands;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class BuildConfigurationsJob extends Job {
	private final ICConfigurationDescription[] cfgs;
	private final int cleanKind;
	private final int buildKind;

	/** A kind of 0 leaves that step out. */
	public BuildConfigurationsJob(ICConfigurationDescription[] cfgs, int cleanKind, int buildKind) {
		super("Building configurations");
		this.cfgs = cfgs;
		this.cleanKind = cleanKind;
		this.buildKind = buildKind;
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// This stub builds each configuration by swapping the project's default configuration
			// around plain project builds, while CDT passes the configuration ids to its builder
			// as build arguments.
			for (ICConfigurationDescription cfg : cfgs) {
				IProject project = ((Configuration) cfg).getProject();
				ManagedBuildInfo info = (ManagedBuildInfo) ManagedBuildManager.getBuildInfo(project);
				String previous = info.getDefaultConfiguration().getName();
				// The builder builds the default configuration: this one, for the time of its build.
				info.setDefaultConfiguration(cfg.getName());
				if (cleanKind != 0) {
					project.build(cleanKind, monitor);
				}
				if (buildKind != 0) {
					project.build(buildKind, monitor);
				}
				info.setDefaultConfiguration(previous);
			}
		} catch (CoreException e) {
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean belongsTo(Object family) {
		return family == ResourcesPlugin.FAMILY_MANUAL_BUILD;
	}
}
