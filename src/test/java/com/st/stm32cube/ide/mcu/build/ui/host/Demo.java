package com.st.stm32cube.ide.mcu.build.ui.host;

import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.ui.handlers.ConvertToCCpp;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.ui.commands.BuildConfigurationsJob;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * The host's part, inside the framework: the demo project, as CDT would read it from .cproject, and
 * what Eclipse and CDT do with it for the user.
 */
public class Demo {
	public static final String MULTI_CPU_NATURE = "com.st.stm32cube.ide.mcu.MCUMultiCpuProjectNature"; //$NON-NLS-1$
	public static final String BUILD_TYPE = "org.eclipse.cdt.build.core.buildType"; //$NON-NLS-1$
	public static final String BUILD_DEFAULTS = "com.st.stm32cube.ide.mcu.option.builddefaults"; //$NON-NLS-1$
	public static final String OPTIMIZATION = "com.st.stm32cube.ide.mcu.option.optimization"; //$NON-NLS-1$
	public static final String DEBUG_LEVEL = "com.st.stm32cube.ide.mcu.option.debuglevel"; //$NON-NLS-1$
	/** Everything logged since the start. */
	public static final List<IStatus> LOG = new CopyOnWriteArrayList<>();

	static {
		Platform.addLogListener((status, plugin) -> LOG.add(status));
	}

	/**
	 * Creates a C project with the stand-in CDT builder and two configurations CM4 and CM7 of parent
	 * Debug, each with a makefile for the tiny program of its core.
	 */
	public static IProject createProject(String name, boolean multiCpu) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setNatureIds(multiCpu ? new String[] { "org.eclipse.cdt.core.cnature", MULTI_CPU_NATURE } //$NON-NLS-1$
				: new String[] { "org.eclipse.cdt.core.cnature" }); //$NON-NLS-1$
		ICommand builder = description.newCommand();
		builder.setBuilderName("org.eclipse.cdt.managedbuilder.core.genmakebuilder"); //$NON-NLS-1$
		description.setBuildSpec(new ICommand[] { builder });
		project.create(description, null);
		project.open(null);
		ManagedBuildInfo info = new ManagedBuildInfo(project);
		IConfiguration debug = new Configuration(null, "Debug", null); //$NON-NLS-1$
		for (String folderName : new String[] { "src", "CM4", "CM7" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IFolder folder = project.getFolder(folderName);
			folder.create(true, true, null);
			if (folderName.equals("src")) { //$NON-NLS-1$
				folder.getFile("main.s").create(Demo.class.getResourceAsStream("/demo/main.s"), true, null); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			folder.getFile("makefile").create(Demo.class.getResourceAsStream("/demo/makefile"), true, null); //$NON-NLS-1$ //$NON-NLS-2$
			Configuration config = new Configuration(info, folderName, debug);
			config.toolChainId = ToolChainHelper.GNU_ARM_TOOLCHAIN_ID;
			config.properties.put(BUILD_TYPE, BUILD_TYPE + ".debug"); //$NON-NLS-1$
			config.addOption(BuildSetupUtilities.PREFIX_OPTION_ID, "arm-none-eabi-"); //$NON-NLS-1$
			config.addOption(BuildSetupUtilities.C_DIALECT_OPTION_ID, "gnu11"); //$NON-NLS-1$
			config.addOption(BuildSetupUtilities.CPP_DIALECT_OPTION_ID, "gnu++14"); //$NON-NLS-1$
			config.addOption(OPTIMIZATION, "-O0"); //$NON-NLS-1$
			config.addOption(DEBUG_LEVEL, "-g3"); //$NON-NLS-1$
			config.addOption(BUILD_DEFAULTS, OPTIMIZATION + "=-Os;" + DEBUG_LEVEL + "=-g1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		waitForBuilds();
		return project;
	}

	/** @return the configuration of the project with that name */
	public static Configuration config(IProject project, String name) {
		for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			if (config.getName().equals(name)) {
				return (Configuration) config;
			}
		}
		return null;
	}

	/** @return the value of the option of the configuration's tool-chain */
	public static Object option(IConfiguration config, String id) {
		return config.getToolChain().getOptionBySuperClassId(id).getValue();
	}

	/** Builds (or cleans, for CLEAN_BUILD) the configuration as CDT's build configurations command does, and waits for what follows. */
	public static void build(IProject project, String configName, int kind) throws Exception {
		boolean clean = kind == IncrementalProjectBuilder.CLEAN_BUILD;
		new BuildConfigurationsJob(new ICConfigurationDescription[] { config(project, configName) }, clean ? kind : 0,
				clean ? 0 : kind).schedule();
		waitForBuilds();
	}

	/** Waits for the builds and the build notifications in progress. */
	public static void waitForBuilds() throws InterruptedException {
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/** Selects the element (none for null) in the Project Explorer. */
	public static void select(Object element) throws Exception {
		ui(() -> {
			((ISetSelectionTarget) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
					.showView(Workbench.PROJECT_EXPLORER))
					.selectReveal(element == null ? StructuredSelection.EMPTY : new StructuredSelection(element));
			return null;
		});
	}

	/** Executes the convert command with the type parameter through the workbench's handler service. */
	public static void convert(String type) throws Exception {
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(
				ParameterizedCommand.generateCommand(
						PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(ConvertToCCpp.COMMAND_ID),
						Map.of(ConvertToCCpp.CONVERT_TYPE_PARAM, type)),
				null));
	}

	/** Runs the task on the UI thread and waits for its result. */
	public static <T> T ui(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Display.getDefault().asyncExec(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}
}
