/*
 * Runs a minimal Eclipse workbench inside the framework and gives the host static helpers that act
 * as the user, Eclipse and CDT would. Host starts run on its own thread. It then waits in
 * awaitStarted until postStartup has released STARTED and the early startup jobs are done, and it
 * ends everything with close. In between, the helpers set preferences, create a demo project with
 * two core configurations, select it, run the convert command and build, each waiting for the jobs
 * it caused. LOG gathers every status logged from the moment the class loads, so a caller can see
 * what an action logged.
 */
package com.st.stm32cube.ide.mcu.build.ui.host;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.ui.UiMessages;
import com.st.stm32cube.ide.mcu.build.ui.handlers.ConvertToCCpp;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.ui.commands.BuildConfigurationsJob;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.osgi.framework.FrameworkUtil;

/**
 * The host's part, inside the framework: a minimal workbench with the Project Explorer open, where error
 * dialogs are logged instead of waiting for a click; the demo project; and what Eclipse and CDT do for the user.
 */
public class Demo extends WorkbenchAdvisor {
	public static final String PROJECT_EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer";
	/**
	 * A latch of one count, released once by postStartup, lets awaitStarted block on another
	 * thread until the workbench is up.
	 */
	private static final CountDownLatch STARTED = new CountDownLatch(1);

	/** Runs the workbench on this thread until it is closed. */
	public static void run() {
		// In automated mode an error dialog opened by the code under test does not hold the UI
		// thread waiting for a click, so a run with nobody at the screen still finishes.
		ErrorDialog.AUTOMATED_MODE = true;
		// The registered application context is a proxy whose only real answer is an empty
		// application argument array for getArguments; every other method returns null.
		FrameworkUtil.getBundle(Demo.class).getBundleContext().registerService(IApplicationContext.class,
				(IApplicationContext) Proxy.newProxyInstance(Demo.class.getClassLoader(),
						new Class<?>[] { IApplicationContext.class },
						(proxy, method, args) -> "getArguments".equals(method.getName())
								? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0])
								: null),
				null);
		// Blocks this thread, which becomes the UI thread, until close makes the workbench exit.
		PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), new Demo());
	}

	/** Waits until the workbench runs and its early startup is done. */
	public static void awaitStarted() throws InterruptedException {
		STARTED.await();
		// After the latch, any job of the earlyStartup family is joined, so work started for early
		// startup has ended before the host goes on.
		Job.getJobManager().join("earlyStartup", null);
	}

	public static void close() {
		// Closing on the UI thread makes createAndRunWorkbench return in run, which ends the
		// workbench thread that Host.stop joins.
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		// Registers the IDE's adapters for workspace resources before any window shows them.
		IDE.registerAdapters();
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "org.eclipse.team.ui.TeamSynchronizingPerspective";
	}

	@Override
	public IAdaptable getDefaultPageInput() {
		// With the workspace root as page input, the Project Explorer lists the workspace's
		// projects.
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	@Override
	public void postStartup() {
		try { // builds run only when asked for
			IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
			description.setAutoBuilding(false);
			ResourcesPlugin.getWorkspace().setDescription(description);
			// The Project Explorer is opened whatever the perspective holds, because select looks
			// it up in the active page of the first window.
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().showView(PROJECT_EXPLORER);
		} catch (Exception e) {
			// A failure is only printed, so the latch below is still released and the host does
			// not wait forever.
			e.printStackTrace();
		}
		// Queued with asyncExec, the count-down runs on a later turn of the UI event loop, after
		// postStartup has returned.
		Display.getCurrent().asyncExec(STARTED::countDown);
	}

	public static final String BUILD_TYPE = "org.eclipse.cdt.build.core.buildType";
	/**
	 * The same id that ToolChainHelper returns as the build option defaults id of the GNU ARM
	 * tool-chain, so each demo configuration holds that option.
	 */
	public static final String BUILD_DEFAULTS = "com.st.stm32cube.ide.mcu.option.builddefaults";
	public static final String OPTIMIZATION = "com.st.stm32cube.ide.mcu.option.optimization";
	public static final String DEBUG_LEVEL = "com.st.stm32cube.ide.mcu.option.debuglevel";
	/** Everything logged since the start. */
	public static final List<IStatus> LOG = new CopyOnWriteArrayList<>();

	static {
		// The listener is registered when the class loads, and the list is copy-on-write because
		// statuses can be logged from any thread while the host thread reads them.
		Platform.addLogListener((status, plugin) -> LOG.add(status));
	}

	/** Sets the user's preferences as the preference pages would. */
	public static void setUserPreferences() {
		// The dialects stored here, gnu17 and gnu++20, differ from the gnu11 and gnu++14 that
		// createProject sets, so a convert that applies them shows a change; the job count is
		// stored as the string 4.
		IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
		store.setValue("SystemWorkbench.userCDialectCompilerOption", "gnu17");
		store.setValue("SystemWorkbench.userCppDialectForCPPProjectCompilerOption", "gnu++20");
		store.setValue("SystemWorkbench.userParallelBuildEnable", true);
		store.setValue("SystemWorkbench.userParallelBuildNbJobsEnable", true);
		store.setValue("SystemWorkbench.userParallelBuildNbJobs", "4");
	}

	/** @return the names of the UiMessages fields not filled from the properties */
	public static List<String> unfilledMessages() throws IllegalAccessException {
		List<String> unfilled = new ArrayList<>();
		for (Field field : UiMessages.class.getFields()) {
			Object text = field.get(null);
			// Fields are read as static; a field counts as unfilled when it is null or holds the
			// placeholder NLS puts in place of a message missing from the properties.
			if (text == null || text.toString().startsWith("NLS missing message")) {
				unfilled.add(field.getName());
			}
		}
		return unfilled;
	}

	/** Points the tool-chain folder setting at folder, or for null at the folder of arm-none-eabi-objcopy in the PATH. */
	public static void setCompilerLocation(String folder) {
		// For null, the first PATH folder holding an executable arm-none-eabi-objcopy wins; with
		// none the setting becomes empty, which getCompilerLocation treats as not set.
		String location = folder != null ? folder : Stream.of(System.getenv("PATH").split(File.pathSeparator))
				.filter(dir -> new File(dir, "arm-none-eabi-objcopy").canExecute()).findFirst().orElse("");
		// Stored in the instance scope under the qualifier and key that getCompilerLocation looks
		// up.
		InstanceScope.INSTANCE.getNode(MCUExternalToolsPlugin.PLUGIN_ID).put(MCUExternalToolsPlugin.COMPILER_LOCATION, location);
	}

	/** A C project and its set-up, which CDT reads from .cproject: configurations CM4 and CM7 of parent Debug, each with a makefile. */
	public static IProject createProject(String name, boolean multiCpu) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		// Without the C++ nature the project starts as a C project, as ProjectUtilities defines
		// it; multi-CPU adds the MCU multi-CPU nature beside the C nature.
		description.setNatureIds(multiCpu ? new String[] { "org.eclipse.cdt.core.cnature",
				"com.st.stm32cube.ide.mcu.MCUMultiCpuProjectNature" } : new String[] { "org.eclipse.cdt.core.cnature" });
		ICommand builder = description.newCommand();
		// The CDT managed make builder is the project's single builder.
		builder.setBuilderName("org.eclipse.cdt.managedbuilder.core.genmakebuilder");
		description.setBuildSpec(new ICommand[] { builder });
		project.create(description, null);
		project.open(null);
		ManagedBuildInfo info = new ManagedBuildInfo(project);
		IConfiguration debug = new Configuration(null, "Debug", null);
		project.getFolder("src").create(true, true, null);
		project.getFile("src/main.s").create(Demo.class.getResourceAsStream("/demo/main.s"), true, null);
		// Each core gets its own folder with a makefile and a configuration of the same name, all
		// sharing src/main.s.
		for (String core : List.of("CM4", "CM7")) {
			project.getFolder(core).create(true, true, null);
			project.getFile(core + "/makefile").create(Demo.class.getResourceAsStream("/demo/makefile"), true, null);
			Configuration config = new Configuration(info, core, debug);
			// This is the only tool-chain id that getToolChainInfo accepts; any other makes it
			// throw.
			config.toolChainId = ToolChainHelper.GNU_ARM_TOOLCHAIN_ID;
			config.properties.put(BUILD_TYPE, BUILD_TYPE + ".debug");
			config.addOption(BuildSetupUtilities.PREFIX_OPTION_ID, "arm-none-eabi-");
			config.addOption(BuildSetupUtilities.C_DIALECT_OPTION_ID, "gnu11");
			config.addOption(BuildSetupUtilities.CPP_DIALECT_OPTION_ID, "gnu++14");
			config.addOption(OPTIMIZATION, "-O0");
			config.addOption(DEBUG_LEVEL, "-g3");
			// The defaults use the optionId=value pairs joined by ';' that BuildInputs.fromString
			// reads; parsed, they give optimization -Os and debug level -g1 in place of the -O0
			// and -g3 set just above.
			config.addOption(BUILD_DEFAULTS, OPTIMIZATION + "=-Os;" + DEBUG_LEVEL + "=-g1");
		}
		// Creating the resources can schedule builds, so joining them returns a project with no
		// build still running.
		waitForBuilds();
		return project;
	}

	public static Configuration config(IProject project, String name) {
		// Linear search by name through the managed project's configurations; null when no name
		// matches.
		for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			if (config.getName().equals(name)) {
				return (Configuration) config;
			}
		}
		return null;
	}

	public static Object option(IConfiguration config, String id) {
		// The option with that base id must exist on the tool-chain, since its value is read at
		// once.
		return config.getToolChain().getOptionBySuperClassId(id).getValue();
	}

	/** Builds (or cleans) the configuration as CDT's build configurations command does, and waits for what follows. */
	public static void build(IProject project, String configName, int kind) throws Exception {
		boolean clean = kind == IncrementalProjectBuilder.CLEAN_BUILD;
		// The job takes a clean kind and then a build kind: CLEAN_BUILD goes in as the clean kind
		// with build kind 0, and any other kind goes the other way, so INCREMENTAL_BUILD gives (0,
		// INCREMENTAL_BUILD).
		new BuildConfigurationsJob(new ICConfigurationDescription[] { config(project, configName) }, clean ? kind : 0,
				clean ? 0 : kind).schedule();
		waitForBuilds();
	}

	public static void waitForBuilds() throws InterruptedException {
		// Joins the manual and then the automatic build family; both joins block, so this must be
		// called off the UI thread, and a job that starts after its family's join has returned is
		// not waited for.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/** Selects the element (none for null) in the Project Explorer. */
	public static void select(Object element) throws Exception {
		// Looking up the view and setting the selection must happen on the UI thread; ui runs them
		// there and waits.
		ui(() -> {
			((ISetSelectionTarget) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
					.showView(PROJECT_EXPLORER))
					.selectReveal(element == null ? StructuredSelection.EMPTY : new StructuredSelection(element));
			return null;
		});
	}

	/** Executes the convert command through the workbench's handler service. */
	public static void convert(String type) throws Exception {
		// The command carries the convert type as its single parameter and runs on the UI thread
		// with no triggering event.
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(
				ParameterizedCommand.generateCommand(
						PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(ConvertToCCpp.COMMAND_ID),
						Map.of(ConvertToCCpp.CONVERT_TYPE_PARAM, type)),
				null));
	}

	public static <T> T ui(SwtCallable<T, Exception> task) throws Exception {
		// syncCall blocks until the task has run on the UI thread, then returns its result or
		// throws the exception it threw.
		return Display.getDefault().syncCall(task);
	}
}
