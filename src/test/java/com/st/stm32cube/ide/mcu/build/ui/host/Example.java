/*
 * Drives each job on the demo project and prints one line tagged with the job's number, in an
 * order that does not follow the numbers. First it reads what the first start left behind, sets
 * the user preferences and prints what the default providers give, then counts the filled
 * messages. It then creates the project, converts it to C++ and back to C, restores the CM4
 * defaults twice, and builds and cleans CM4. It relies on the helpers statically imported from
 * Demo, which block on the UI thread, so it runs on the host thread.
 */
package com.st.stm32cube.ide.mcu.build.ui.host;

import static com.st.stm32cube.ide.mcu.build.ui.host.Demo.*;

import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildDialectDefaultProvider;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildPerformanceDefaultProvider;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.ui.UiMessages;
import com.st.stm32cube.ide.mcu.build.ui.handlers.ConvertToCCpp;
import com.st.stm32cube.ide.mcu.build.ui.setup.options.OptionsDefaultGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;

/** The host's part: drives each job on the demo project as Eclipse and CDT would, and prints what it did. */
public class Example {

	public static void run() throws Exception {
		// Reading the flag file throws if the first start did not write it, which stops the run;
		// runs of whitespace become single spaces so its content prints on one line.
		File flag = new File(MCUBuildPlugin.getPluginConfigurationLocation(), "MCUBuildConfiguration.xml");
		print("[3 indexer] configuration relation %d after the first start; %s: %s", CCorePlugin.getDefault()
				.getProjectDescriptionManager().getProjectDescriptionWorkspacePreferences(false).getConfigurationRelations(),
				flag, Files.readString(flag.toPath()).replaceAll("\\s+", " "));

		setUserPreferences();
		// getDefaultProvider creates a new instance from the first matching contribution on each
		// call, after the preferences above are set.
		IMCUBuildDialectDefaultProvider dialects = MCUBuildPlugin.getDefaultProvider(IMCUBuildDialectDefaultProvider.class);
		print("[5 dialects] C '%s', C++ '%s'", dialects.isCDialectCProjectMustBeChanged(),
				dialects.isCPPDialectCPPProjectMustBeChanged());
		IMCUBuildPerformanceDefaultProvider parallel = MCUBuildPlugin.getDefaultProvider(IMCUBuildPerformanceDefaultProvider.class);
		print("[6 parallel build] enabled %b, optimal %b, job count enabled %b, job count '%s', unlimited %b",
				parallel.isParallelBuildEnabled(), parallel.isOptimalParallelBuildEnabled(),
				parallel.isParallelBuildJobCountEnabled(), parallel.getParallelBuildJobCount(),
				parallel.isParallelBuildUnlimitedJobCountEnabled());
		print("[7 messages] %d of %d UiMessages fields filled, e.g. '%s'",
				UiMessages.class.getFields().length - unfilledMessages().size(), UiMessages.class.getFields().length,
				UiMessages.BuildSettings_RestoreDefaults_Error_Dialog_Title);

		IProject project = createProject("demo", true);
		select(project);
		// C++ first and then back to C, so the convert command runs both ways on the same project,
		// which stays selected from the line above.
		for (String type : List.of(ConvertToCCpp.CONVERT_TYPE_VALUE_CPP, ConvertToCCpp.CONVERT_TYPE_VALUE_C)) {
			convert(type);
			print("[1 convert] %s: natures %s", type.replace(ConvertToCCpp.CONVERT_TYPE_PARAM, ""), Arrays.toString(project.getDescription().getNatureIds()));
			for (String name : List.of("CM4", "CM7")) {
				Configuration config = config(project, name);
				print("    %s: C dialect %s, C++ dialect %s", name, option(config, BuildSetupUtilities.C_DIALECT_OPTION_ID),
						option(config, BuildSetupUtilities.CPP_DIALECT_OPTION_ID));
			}
		}

		Configuration cm4 = config(project, "CM4");
		IOption defaults = cm4.getToolChain().getOptionBySuperClassId(BUILD_DEFAULTS);
		// The first pass restores from the option's own value, the second from an empty one; read
		// as BuildInputs does, the empty value splits into one empty pair with no '=' and is
		// rejected.
		for (String value : List.of(defaults.getStringValue(), "")) {
			defaults.setValue(value);
			String before = options(cm4);
			// A growth of LOG during the call reveals an error dialog, because
			// MCULoggerPlugin.errorDialog logs the exception before showing it.
			int logged = LOG.size();
			// The generator runs on the UI thread, where a dialog it opens must live.
			Object result = ui(() -> new OptionsDefaultGenerator().generateDefaultValue(defaults));
			print("[2 restore defaults] CM4 options before %s%n    after %s%n    returned '%s'%s", before, options(cm4), result,
					LOG.size() > logged ? "; error dialog: " + LOG.get(LOG.size() - 1).getMessage() : "");
		}

		// The tool-chain folder is taken from the PATH, so the build can find the arm-none-eabi
		// tools.
		setCompilerLocation(null);
		build(project, "CM4", IncrementalProjectBuilder.INCREMENTAL_BUILD);
		Path hex = project.getLocation().append("demo_Debug.hex").toFile().toPath();
		// A missing hex file gives no records instead of an exception.
		List<String> records = Files.exists(hex) ? Files.readAllLines(hex) : List.of();
		print("[4 build chain] built CM4; %s; %s: %d records%n    %s", elfs(project), hex, records.size(),
				String.join("\n    ", records));
		print("[4 build chain] clearConsole %b after the chain",
				CUIPlugin.getDefault().getPreferenceStore().getBoolean("clearConsole"));
		// The ELF list printed after the clean shows which outputs the clean removed.
		build(project, "CM4", IncrementalProjectBuilder.CLEAN_BUILD);
		print("[4 build chain] cleaned CM4; %s", elfs(project));
	}

	private static String options(Configuration config) {
		return "optimization " + option(config, OPTIMIZATION) + ", debug level " + option(config, DEBUG_LEVEL);
	}

	private static String elfs(IProject project) {
		// Lists only those of the CM4 and CM7 ELF paths that exist.
		return "ELF files: " + Arrays.toString(List.of("CM4/demo.elf", "CM7/demo.elf").stream()
				.filter(elf -> project.getFile(elf).exists()).toArray());
	}

	private static void print(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}
