package com.st.stm32cube.ide.mcu.build.ui.host;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildDialectDefaultProvider;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildPerformanceDefaultProvider;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.ui.UiMessages;
import com.st.stm32cube.ide.mcu.build.ui.handlers.ConvertToCCpp;
import com.st.stm32cube.ide.mcu.build.ui.setup.options.OptionsDefaultGenerator;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The host's part: drives each job of the plug-in on the demo project, as Eclipse and CDT would, and
 * prints what it did.
 */
public class Example {

	public static void run() throws Exception {
		// --- 3: the early startup has run in this new workspace
		File flag = new File(MCUBuildPlugin.getPluginConfigurationLocation(), "MCUBuildConfiguration.xml"); //$NON-NLS-1$
		print("[3 indexer] configuration relation %d; %s:%n%s", CCorePlugin.getDefault().getProjectDescriptionManager() //$NON-NLS-1$
				.getProjectDescriptionWorkspacePreferences(false).getConfigurationRelations(), flag,
				Files.readString(flag.toPath()));

		// --- 5 and 6: the user's preferences, as a preference page sets them, read by the providers
		IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
		store.setValue("SystemWorkbench.userCDialectCompilerOption", "gnu17"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("SystemWorkbench.userCppDialectForCPPProjectCompilerOption", "gnu++20"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("SystemWorkbench.userParallelBuildEnable", true); //$NON-NLS-1$
		store.setValue("SystemWorkbench.userParallelBuildNbJobsEnable", true); //$NON-NLS-1$
		store.setValue("SystemWorkbench.userParallelBuildNbJobs", "4"); //$NON-NLS-1$ //$NON-NLS-2$
		IMCUBuildDialectDefaultProvider dialects = MCUBuildPlugin.getDefaultProvider(IMCUBuildDialectDefaultProvider.class);
		print("[5 dialects] %s: C '%s', C++ '%s'", dialects.getClass().getSimpleName(), //$NON-NLS-1$
				dialects.isCDialectCProjectMustBeChanged(), dialects.isCPPDialectCPPProjectMustBeChanged());
		IMCUBuildPerformanceDefaultProvider parallel = MCUBuildPlugin.getDefaultProvider(IMCUBuildPerformanceDefaultProvider.class);
		print("[6 parallel build] %s: enabled %b, optimal %b, job count enabled %b, job count '%s', unlimited %b", //$NON-NLS-1$
				parallel.getClass().getSimpleName(), parallel.isParallelBuildEnabled(), parallel.isOptimalParallelBuildEnabled(),
				parallel.isParallelBuildJobCountEnabled(), parallel.getParallelBuildJobCount(),
				parallel.isParallelBuildUnlimitedJobCountEnabled());

		// --- 7: the messages
		Field[] fields = UiMessages.class.getFields();
		long filled = Arrays.stream(fields).filter(Example::isFilled).count();
		print("[7 messages] %d of %d UiMessages fields filled, e.g. '%s'", filled, fields.length, //$NON-NLS-1$
				UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Text);

		// --- 1: convert the demo project, selected in the Project Explorer
		IProject project = Demo.createProject("demo", true); //$NON-NLS-1$
		Demo.select(project);
		for (String type : new String[] { ConvertToCCpp.CONVERT_TYPE_VALUE_CPP, ConvertToCCpp.CONVERT_TYPE_VALUE_C }) {
			Demo.convert(type);
			for (String name : new String[] { "CM4", "CM7" }) { //$NON-NLS-1$ //$NON-NLS-2$
				Configuration config = Demo.config(project, name);
				print("[1 convert] %s: natures %s; %s C dialect %s, C++ dialect %s", type.substring(type.lastIndexOf('.') + 1), //$NON-NLS-1$
						Arrays.toString(project.getDescription().getNatureIds()), name,
						Demo.option(config, BuildSetupUtilities.C_DIALECT_OPTION_ID),
						Demo.option(config, BuildSetupUtilities.CPP_DIALECT_OPTION_ID));
			}
		}

		// --- 2: restore the build defaults of CM4, as CDT asks the generator of its build defaults option
		Configuration cm4 = Demo.config(project, "CM4"); //$NON-NLS-1$
		IOption defaults = cm4.getToolChain().getOptionBySuperClassId(Demo.BUILD_DEFAULTS);
		print("[2 restore defaults] before: optimization %s, debug level %s", Demo.option(cm4, Demo.OPTIMIZATION), //$NON-NLS-1$
				Demo.option(cm4, Demo.DEBUG_LEVEL));
		Object value = Demo.ui(() -> new OptionsDefaultGenerator().generateDefaultValue(defaults));
		print("[2 restore defaults] after: optimization %s, debug level %s; returned '%s'", Demo.option(cm4, Demo.OPTIMIZATION), //$NON-NLS-1$
				Demo.option(cm4, Demo.DEBUG_LEVEL), value);
		defaults.setValue(""); //$NON-NLS-1$
		int logged = Demo.LOG.size();
		value = Demo.ui(() -> new OptionsDefaultGenerator().generateDefaultValue(defaults));
		print("[2 restore defaults] empty value: returned '%s'; error dialog: %s", value, //$NON-NLS-1$
				Demo.LOG.get(Demo.LOG.size() - 1).getMessage());

		// --- 4: build CM4; the listener builds CM7 and merges both programs in one hex file
		String objcopy = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)) //$NON-NLS-1$
				.filter(dir -> new File(dir, "arm-none-eabi-objcopy").canExecute()).findFirst().orElse(""); //$NON-NLS-1$ //$NON-NLS-2$
		InstanceScope.INSTANCE.getNode(MCUExternalToolsPlugin.PLUGIN_ID).put(MCUExternalToolsPlugin.COMPILER_LOCATION, objcopy);
		Demo.build(project, "CM4", IncrementalProjectBuilder.INCREMENTAL_BUILD); //$NON-NLS-1$
		Path hex = project.getLocation().append("demo_Debug.hex").toFile().toPath(); //$NON-NLS-1$
		print("[4 build chain] built CM4: %s; %s", elfs(project), hex); //$NON-NLS-1$
		if (Files.exists(hex)) {
			Files.readAllLines(hex).forEach(line -> print("    %s", line)); //$NON-NLS-1$
		}
		print("[4 build chain] clearConsole %b", CUIPlugin.getDefault().getPreferenceStore().getBoolean("clearConsole")); //$NON-NLS-1$ //$NON-NLS-2$
		Demo.build(project, "CM4", IncrementalProjectBuilder.CLEAN_BUILD); //$NON-NLS-1$
		print("[4 build chain] cleaned CM4: %s", elfs(project)); //$NON-NLS-1$
	}

	private static String elfs(IProject project) {
		return String.format("CM4/demo.elf %s, CM7/demo.elf %s", project.getFile("CM4/demo.elf").exists() ? "present" : "absent", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				project.getFile("CM7/demo.elf").exists() ? "present" : "absent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static boolean isFilled(Field field) {
		try {
			Object text = field.get(null);
			return text != null && !text.toString().startsWith("NLS missing message"); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	private static void print(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}
