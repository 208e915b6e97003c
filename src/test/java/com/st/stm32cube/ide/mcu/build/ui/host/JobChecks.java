/*
 * Static checks, each run as one test by JobsTest, drive the plugin's commands, option generator,
 * startup hook and builders on workspace projects. They assert on natures, option values,
 * preferences, logged messages and files on disk. They rely on helpers statically imported from
 * Demo, such as createProject, select, convert, config, option, build and the LOG list, and on
 * constants from ConvertToCCpp. All checks share one workspace, the preference stores and LOG, so
 * each check creates its project under its own name, and several set the preferences they depend
 * on before reading them.
 */
package com.st.stm32cube.ide.mcu.build.ui.host;

import static com.st.stm32cube.ide.mcu.build.ui.handlers.ConvertToCCpp.*;
import static com.st.stm32cube.ide.mcu.build.ui.host.Demo.*;
import static org.eclipse.core.resources.IncrementalProjectBuilder.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.mcu.build.MCUBuildPlugin;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildDialectDefaultProvider;
import com.st.stm32cube.ide.mcu.build.registry.IMCUBuildPerformanceDefaultProvider;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.ui.setup.options.OptionsDefaultGenerator;
import com.st.stm32cube.ide.mcu.build.ui.startup.MCUBuildConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.Option;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/** The checks of each job, run inside the framework by JobsTest. */
public class JobChecks {

	public static void convertToCppAndBack() throws Exception {
		// The dialects asserted below are the user-preference values, the same gnu17 and gnu++20
		// that providersFromRegistryAnswerPreferences reads, so the preferences are set before
		// converting.
		setUserPreferences();
		IProject project = createProject("convert", false);
		select(project);
		convert(CONVERT_TYPE_VALUE_CPP);
		assertTrue(project.hasNature(ProjectUtilities.CC_NATURE));
		// Converting to C++ both adds the C++ nature and writes the C++ dialect into CM7;
		// converting back drops the nature and CM4 gets the C dialect.
		assertEquals("gnu++20", option(config(project, "CM7"), BuildSetupUtilities.CPP_DIALECT_OPTION_ID));
		convert(CONVERT_TYPE_VALUE_C);
		assertFalse(project.hasNature(ProjectUtilities.CC_NATURE));
		assertEquals("gnu17", option(config(project, "CM4"), BuildSetupUtilities.C_DIALECT_OPTION_ID));
	}

	/**
	 * Three rejected requests, each of which must log its reason and leave the project as C: no
	 * selection, a file inside the project, and a type string the handler does not know.
	 */
	public static void convertLogsNoProjectAndUnknownType() throws Exception {
		IProject project = createProject("unconverted", false);
		select(null);
		assertEquals("unexpected selection (null or unknown type)", convertAndLog(CONVERT_TYPE_VALUE_CPP));
		select(project.getFile("CM4/makefile"));
		assertEquals("Project is null", convertAndLog(CONVERT_TYPE_VALUE_CPP));
		select(project);
		// The message quotes 'cpp', so this literal is not the value of CONVERT_TYPE_VALUE_CPP.
		assertEquals("Unsupported convertion type 'cpp'", convertAndLog("cpp"));
		assertFalse(project.hasNature(ProjectUtilities.CC_NATURE));
	}

	/**
	 * The project is created bare, without createProject, so it has no managed build information;
	 * the C++ nature is still added before the conversion fails, which the last assertion pins
	 * down.
	 */
	public static void convertFailureShowsErrorAfterLanguageChange() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nobuildinfo");
		project.create(null);
		project.open(null);
		select(project);
		assertTrue(convertAndLog(CONVERT_TYPE_VALUE_CPP).startsWith("Failed to convert... : "));
		assertTrue(project.hasNature(ProjectUtilities.CC_NATURE));
	}

	public static void restoreDefaultsAppliesBuildInputs() throws Exception {
		IProject project = createProject("defaults", false);
		select(project);
		Configuration config = config(project, "CM4");
		IOption defaults = config.options.get(BUILD_DEFAULTS);
		// Generating from CM4's option returns the stored value unchanged and applies it, giving
		// -Os and -g1 on CM4 while CM7 stays at -O0.
		assertEquals(defaults.getValue(), generate(defaults));
		assertEquals("-Os", option(config, OPTIMIZATION));
		assertEquals("-g1", option(config, DEBUG_LEVEL));
		assertEquals("-O0", option(config(project, "CM7"), OPTIMIZATION));
	}

	public static void restoreDefaultsShowsErrorForEmptyOrRejectedValue() throws Exception {
		IProject project = createProject("baddefaults", false);
		select(project);
		Configuration config = config(project, "CM4");
		IOption defaults = config.options.get(BUILD_DEFAULTS);
		// An empty value, a bare flag with no id= part, and a list holding an unknown option id
		// must each come back unchanged while the restore error is logged.
		for (String value : List.of("", "-Os", OPTIMIZATION + "=-O2;unknown.option=1")) {
			defaults.setValue(value);
			assertEquals(value, generate(defaults));
			assertTrue(lastLogged().startsWith("Restore Defaults : The default build settings could not be restored."));
			// Clearing LOG makes each round read only its own message; without it, a round that
			// logged nothing would still pass on the previous round's message.
			LOG.clear();
		}
	}

	public static void restoreDefaultsGivesNullOffToolChainOrSelection() throws Exception {
		IProject project = createProject("nodefaults", false);
		Configuration config = config(project, "CM4");
		select(project);
		// This option's parent is the configuration itself, not a tool-chain, so no defaults are
		// generated.
		assertNull(generate(new Option(config, BUILD_DEFAULTS, "")));
		// An unknown tool-chain id gives null and logs the id; with no selection the result is
		// null as well.
		config.toolChainId = "another.toolchain";
		assertNull(generate(config.options.get(BUILD_DEFAULTS)));
		assertEquals("Unknown tool-chain 'another.toolchain'", lastLogged());
		select(null);
		assertNull(generate(config(project, "CM7").options.get(BUILD_DEFAULTS)));
	}

	public static void startupSetsConfigurationRelationOnce() throws Exception {
		var manager = CCorePlugin.getDefault().getProjectDescriptionManager();
		// Startup has already run when the workbench started, so the relation is 2 and the flag
		// file holds the activeBuildConf key.
		assertEquals(2, manager.getProjectDescriptionWorkspacePreferences(false).getConfigurationRelations());
		File flag = new File(MCUBuildPlugin.getPluginConfigurationLocation(), "MCUBuildConfiguration.xml");
		assertTrue(Files.readString(flag.toPath()).contains("key=\"activeBuildConf\""));
		var prefs = manager.getProjectDescriptionWorkspacePreferences(true);
		// Resetting the relation to 1 and running startup again must leave 1, so a second run with
		// the flag file present does not apply the setting again.
		prefs.setConfigurationRelations(1);
		manager.setProjectDescriptionWorkspacePreferences(prefs, false, null);
		new MCUBuildConfiguration().earlyStartup();
		assertEquals(1, manager.getProjectDescriptionWorkspacePreferences(false).getConfigurationRelations());
	}

	public static void providersFromRegistryAnswerPreferences() throws Exception {
		var dialects = MCUBuildPlugin.getDefaultProvider(IMCUBuildDialectDefaultProvider.class);
		var parallel = MCUBuildPlugin.getDefaultProvider(IMCUBuildPerformanceDefaultProvider.class);
		// With the user C dialect back at its default, the provider answers "" rather than a
		// dialect.
		MCUPreferencesPlugin.getDefault().getPreferenceStore().setToDefault("SystemWorkbench.userCDialectCompilerOption");
		assertEquals("", dialects.isCDialectCProjectMustBeChanged());
		setUserPreferences();
		assertEquals("gnu17", dialects.isCDialectCProjectMustBeChanged());
		assertEquals("gnu++20", dialects.isCPPDialectCPPProjectMustBeChanged());
		// The five performance answers are checked as one list in order: parallel on, optimal off,
		// job count on, count "4", unlimited off.
		assertEquals(List.of(true, false, true, "4", false), List.of(parallel.isParallelBuildEnabled(),
				parallel.isOptimalParallelBuildEnabled(), parallel.isParallelBuildJobCountEnabled(),
				parallel.getParallelBuildJobCount(), parallel.isParallelBuildUnlimitedJobCountEnabled()));
	}

	public static void messagesAreAllFilled() throws Exception {
		assertEquals(List.of(), unfilledMessages());
	}

	public static void buildChainBuildsSiblingsAndMergesHex() throws Exception {
		// The true argument gives the project the chain set-up; the single project in the next
		// check, created with false, builds only its own configuration.
		IProject project = createProject("chain", true);
		setCompilerLocation(null);
		build(project, "CM4", INCREMENTAL_BUILD);
		assertTrue(project.getFile("CM7/chain.elf").exists());
		List<String> records = Files.readAllLines(project.getLocation().append("chain_Debug.hex").toFile().toPath());
		// ":00000001FF" is the Intel HEX end-of-file record, so two of them mean both cores'
		// images were merged into one file.
		assertEquals(2, records.stream().filter(":00000001FF"::equals).count());
		assertTrue(records.containsAll(List.of(":0600000004200130FDE7C1", ":0600000007200130FDE7BE")));
		// The intermediate CM7/tmp.hex must be removed after merging, and clearConsole must be
		// true again once the chain is done.
		assertFalse(new File(project.getLocation().toFile(), "CM7/tmp.hex").exists());
		assertTrue(CUIPlugin.getDefault().getPreferenceStore().getBoolean("clearConsole"));
		// Cleaning one configuration of the chain removes the elf files of both.
		build(project, "CM7", CLEAN_BUILD);
		assertFalse(project.getFile("CM4/chain.elf").exists() || project.getFile("CM7/chain.elf").exists());
	}

	public static void buildChainNeedsNatureAndObjcopyAndNamesBuildType() throws Exception {
		IProject single = createProject("single", false);
		setCompilerLocation(null);
		build(single, "CM4", INCREMENTAL_BUILD);
		assertFalse(single.getFile("CM7/single.elf").exists() || single.getFile("single_Debug.hex").exists());
		IProject release = createProject("release", true);
		for (String name : List.of("CM4", "CM7")) {
			// The build-type property value is its own id plus ".release", which makes the merged
			// file end in _Release.
			config(release, name).properties.put(BUILD_TYPE, BUILD_TYPE + ".release");
		}
		build(release, "CM7", INCREMENTAL_BUILD);
		assertTrue(release.getFile("release_Release.hex").exists());
		IProject noObjcopy = createProject("noobjcopy", true);
		// An empty temporary folder as compiler location has no objcopy, so CM7 still links but no
		// hex is merged.
		setCompilerLocation(Files.createTempDirectory("toolchain").toString());
		build(noObjcopy, "CM4", INCREMENTAL_BUILD);
		assertTrue(noObjcopy.getFile("CM7/noobjcopy.elf").exists());
		assertFalse(noObjcopy.getFile("noobjcopy_Debug.hex").exists());
		IProject alone = createProject("alone", true);
		// A new ManagedBuildInfo replaces the one createProject registered, leaving CM4 with
		// parent "Debug" as the only configuration, so the chain has no sibling to build;
		// clearConsole must still come back true.
		new Configuration(new ManagedBuildInfo(alone), "CM4", new Configuration(null, "Debug", null));
		build(alone, "CM4", INCREMENTAL_BUILD);
		assertTrue(CUIPlugin.getDefault().getPreferenceStore().getBoolean("clearConsole"));
	}

	private static String convertAndLog(String type) throws Exception {
		convert(type);
		return lastLogged();
	}

	private static String lastLogged() {
		// Throws IndexOutOfBoundsException when nothing has been logged, which fails the calling
		// check.
		return LOG.get(LOG.size() - 1).getMessage();
	}

	private static Object generate(IOption option) throws Exception {
		return ui(() -> new OptionsDefaultGenerator().generateDefaultValue(option));
	}
}
