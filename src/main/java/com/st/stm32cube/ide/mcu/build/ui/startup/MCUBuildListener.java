/*
 * Chains the builds of a multi-CPU project's configurations and merges their outputs into one
 * Intel HEX file. At startup it registers two workspace build listeners. After each build of such
 * a project, the post-build listener records the configuration and its artifact path in static
 * lists. It then starts a clean or incremental build of one sibling configuration not yet
 * recorded. When no sibling is left, an incremental chain ends by converting every recorded
 * artifact with the toolchain's objcopy and concatenating the results. The lists, the ongoing flag
 * and the console preference are then reset, so the next chain starts empty.
 */
package com.st.stm32cube.ide.mcu.build.ui.startup;

import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObjectProperties;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.ui.commands.BuildConfigurationsJob;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

public class MCUBuildListener implements IStartup {

	/**
	 * Empty except on Windows, so OBJCOPY_BIN is "objcopy" there and "objcopy.exe" on Windows; the
	 * toolchain prefix is put in front of it later.
	 */
	public static final String OS_EXE_EXT = Platform.getOS().equals("win32") ? ".exe" : "";//$NON-NLS-1$ //$NON-NLS-2$
	public static final String OBJCOPY_BIN= "objcopy" + OS_EXE_EXT;//$NON-NLS-1$
	
	/**
	 * Configurations already built or cleaned in the current chain. The list is static, so both
	 * listeners share it, and entries are compared only by id through isPresent.
	 */
	private static ArrayList<ICConfigurationDescription> fCConfigList = new ArrayList<>();
	/**
	 * Resolved artifact paths in the order their configurations finished. The merged HEX file
	 * follows this order, and the list is cleared together with fCConfigList when a chain ends.
	 */
	private static ArrayList<String> fArtifactNameList = new ArrayList<>();
	/**
	 * Key of the CDT UI preference that controls console clearing. It is set to false while a
	 * chain runs and put back to its default when the chain ends.
	 */
	private static final String CLEAR_CONSOLE = "clearConsole";//$NON-NLS-1$
	private static final String CLEAR_PROJECT = "Cleaning projects";//$NON-NLS-1$
	/**
	 * True from the first post-build of a project with the multi-CPU nature until the chain ends
	 * or a build of a project without that nature is seen.
	 */
	private boolean fBuildMultiOnGoing = false;
	/**
	 * Records that CLEAR_CONSOLE was overridden, so the default is restored only after an
	 * override.
	 */
	private boolean fChangedPref = false;


	@Override
	public void earlyStartup() {

		// Before a build that is not part of a chain, restores the default console-clearing value
		// if a chain left it overridden.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener(){
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				if (!fBuildMultiOnGoing && fChangedPref) {
					CUIPlugin.getDefault().getPreferenceStore().setToDefault(CLEAR_CONSOLE);
				}
			}
		}, IResourceChangeEvent.PRE_BUILD);

		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener(){ 

			@Override
			public void resourceChanged(IResourceChangeEvent event) {

				boolean  all_done = true;
				// Only the first affected child of the workspace delta is examined, so one project
				// is handled per event.
				IResourceDelta delta= event.getDelta();

				IResourceDelta children[] = delta.getAffectedChildren();

				if (children.length > 0) {

					IResource resource = children[0].getResource();
					IProject project = null;
					String compilerPrefix = "";//$NON-NLS-1$
					String confType = null;
					if (resource instanceof IProject) {

						project = (IProject)resource;

						try {
							if (project.isOpen() && project.hasNature("com.st.stm32cube.ide.mcu.MCUMultiCpuProjectNature")) {//$NON-NLS-1$
								// Null when the delta names no configuration folder or touches a
								// .hex file; the listener then returns and leaves all flags as
								// they are.
								IConfiguration currentConfig = getCurrentConfiguration(project, children[0]);
								if (currentConfig == null) {
									return;
								}
								CUIPlugin.getDefault().getPreferenceStore().setValue(CLEAR_CONSOLE, false);
								fChangedPref = true;
								fBuildMultiOnGoing = true;

								// The artifact path, prefix and type come from the configuration
								// just built; the prefix and type are used only if this event ends
								// the chain.
								storeArtifactName(project, currentConfig);
								compilerPrefix = BuildSetupUtilities.getPrefix(currentConfig).orElse("");//$NON-NLS-1$
								confType = getConfType(currentConfig);
								// added is false when this configuration was already recorded, so
								// a configuration never triggers a sibling twice.
								boolean added = doAddInICConfigList(project, currentConfig.getId());
								switch (event.getBuildKind()) {
								case IncrementalProjectBuilder.CLEAN_BUILD:
									if (added) {
										IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
										ICConfigurationDescription cconfigToClean = getCConfigToBuildOrClean(project, currentConfig);
										if (cconfigToClean != null) {
											all_done = false;

											// Cleaning runs synchronously. The sibling is made the
											// default configuration so project.build cleans it,
											// and afterwards the default goes back to the
											// configuration just built.
											buildInfo.setDefaultConfiguration(cconfigToClean.getName());

								            IProgressMonitor progressMonitor = new NullProgressMonitor();
								            SubMonitor subMonitor = SubMonitor.convert(progressMonitor, CLEAR_PROJECT, 100);
								            project.build(IncrementalProjectBuilder.CLEAN_BUILD, subMonitor);
										}
										buildInfo.setDefaultConfiguration(currentConfig.getName());
									}
									break;
								case IncrementalProjectBuilder.INCREMENTAL_BUILD:

									if (added) {
										ICConfigurationDescription cconfigToBuild = getCConfigToBuildOrClean(project, currentConfig);
										if (cconfigToBuild != null) {
											all_done = false;
											// The sibling's incremental build is scheduled as a
											// job, and its own POST_BUILD event continues the
											// chain.
											Job buildJob = new BuildConfigurationsJob(new ICConfigurationDescription[] {cconfigToBuild}, 0, IncrementalProjectBuilder.INCREMENTAL_BUILD);
											buildJob.schedule();
										}
									}
									break;
								default :
									break;
								}
							}
							else {
								// A build of a project without the nature clears the ongoing
								// state, so the reset block below is skipped.
								fBuildMultiOnGoing = false;
							}
						} catch (CoreException | BuildException e) {
							e.printStackTrace();
							// Setting project to null makes generateHexFile return early, while
							// the reset below still runs.
							project = null;
						}
					}
					// Reached only when no sibling was started: the chain is finished, so its
					// shared state is reset. Hex files are merged only for incremental builds,
					// and not after an error, which sets project to null.
					if (fBuildMultiOnGoing && all_done) {
						if(event.getBuildKind()==IncrementalProjectBuilder.INCREMENTAL_BUILD) {
							generateHexFile(project, confType, compilerPrefix);
						}
						fArtifactNameList.clear();
						fCConfigList.clear();
						if (fChangedPref) {
							CUIPlugin.getDefault().getPreferenceStore().setToDefault(CLEAR_CONSOLE);
							fChangedPref = false;
						}
						fBuildMultiOnGoing = false;
					}
				}
			}}, IResourceChangeEvent.POST_BUILD);
	}

	/**
	 * Returns the last sibling from getCConfigList whose id is not yet in fCConfigList, or null
	 * when all have been handled. For example, with siblings A and B and only A recorded, B is
	 * returned.
	 */
	private ICConfigurationDescription getCConfigToBuildOrClean(IProject project, IConfiguration currentConfig) {
		ICConfigurationDescription cconfigToBuild = null;

        ICConfigurationDescription[] cconfigs = getCConfigList(project, currentConfig);

        for (ICConfigurationDescription cconfig : cconfigs) {
            if (!isPresent(cconfig.getId())) {
				cconfigToBuild = cconfig;
			}
        }
		return cconfigToBuild;
	}

	private boolean isPresent(String id) {

		for (final ICConfigurationDescription currentCConfig : fCConfigList) {
			if (currentCConfig.getId().equals(id)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Finds the CDT description whose id equals configID and records it. Returns true only when it
	 * is newly added, and false when it is already present or no configuration has that id.
	 */
	private boolean doAddInICConfigList(IProject project, String configID) {
		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);
        ICConfigurationDescription[] cconfigs = projectDescription.getConfigurations();

        for (ICConfigurationDescription cconfig : cconfigs) {
            if (cconfig.getId().equals(configID)) {
            	if(!isPresent(cconfig.getId())) {
            		fCConfigList.add(cconfig);
            		return true;
            	}
            }
        }
        return false;
	}

	/**
	 * Siblings are the managed configurations whose parent has the same name as the current one's
	 * parent, minus the current one. They are mapped by id to the project description's
	 * configuration descriptions, the type held by fCConfigList and BuildConfigurationsJob.
	 */
	private ICConfigurationDescription[] getCConfigList(IProject project, IConfiguration currentConfig) {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);

		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);

		ArrayList<IConfiguration> configsList = new ArrayList<>();
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			if (config.getParent().getName().equals(currentConfig.getParent().getName())) {
					if (!config.getId().equals(currentConfig.getId())) {
						configsList.add(config);
					}
				}
		}

		ArrayList<ICConfigurationDescription> cconfigsList = new ArrayList<>();
        ICConfigurationDescription[] cconfigs = projectDescription.getConfigurations();
        for (ICConfigurationDescription cconfig : cconfigs) {
            for (IConfiguration config : configsList) {
                if (config.getId().equals(cconfig.getId())) {
                    cconfigsList.add(cconfig);
				}
        	}
		}
		if (!cconfigsList.isEmpty()) {
			return cconfigsList.toArray(new ICConfigurationDescription[cconfigsList.size()]);
		}
		return new ICConfigurationDescription[0];
	}

	/**
	 * Matches each changed top-level member's project-relative path against configuration names;
	 * for example, a changed folder "Debug" selects the configuration named "Debug", and the last
	 * match wins. Returns null when there is no build info, no match, or any changed member ending
	 * in ".hex", so such a delta starts no chain.
	 */
	private IConfiguration getCurrentConfiguration(IProject project, IResourceDelta resourceDelta) {

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return null;
		}
		IConfiguration configs[] = buildInfo.getManagedProject().getConfigurations();
		IConfiguration returnConfig = null;
		String hexExtension = ".hex";//$NON-NLS-1$
		IResourceDelta affectedChildren[] = resourceDelta.getAffectedChildren();
		if (affectedChildren.length > 0) {

			for (IResourceDelta rd : affectedChildren) {
				if (rd.getFullPath().toString().endsWith(hexExtension)) {
					return null;
				}
				String projectRelativePath = rd.getProjectRelativePath().toOSString();
				for (IConfiguration config : configs) {
					if (config.getName().equals(projectRelativePath)) {
							returnConfig = config;
							break;
					}
				}
			}
		}
		return returnConfig;
	}

	private void storeArtifactName(IProject project, IConfiguration config) throws CdtVariableException {

		// The path is the project location, the configuration folder and the artifact file, as in
		// "<location>/Debug//${ProjName}.elf". resolveValue expands the CDT variables for this
		// configuration, and an empty result is not recorded.
		StringBuilder strb = new StringBuilder(project.getLocation().toOSString()).append(File.separator)
				.append(config.getName()).append(File.separator).append(File.separator).append(config.getArtifactName())
				.append(".").append(config.getArtifactExtension());
		ICdtVariableManager mngr = CCorePlugin.getDefault().getCdtVariableManager();
		String artifact = mngr.resolveValue(strb.toString(), "", File.pathSeparator, //$NON-NLS-1$
				ManagedBuildManager.getDescriptionForConfiguration(config));
		if (!artifact.isEmpty()) {
			fArtifactNameList.add(artifact);
		}
	}

	/**
	 * Defaults to "Debug" when no build-type property is set; any value other than the CDT debug
	 * id counts as "Release".
	 */
	private String getConfType (IConfiguration config) {
		String type = "Debug"; //$NON-NLS-1$

		IBuildObjectProperties buildProperties = config.getBuildProperties();
		final IBuildProperty property = buildProperties.getProperty("org.eclipse.cdt.build.core.buildType"); //$NON-NLS-1$

		if (property != null) {
			type = "org.eclipse.cdt.build.core.buildType.debug".equals(property.getValue().getId()) ? "Debug" : "Release"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return type;
	}

	private void generateHexFile(IProject project, String confType, String compilerPrefix) {
		if (project == null) {
			return;
		}
		try {
			String toolchainPath = MCUExternalToolsPlugin.getCompilerLocation(null);
        	// With prefix "arm-none-eabi-" this gives "<toolchain>/arm-none-eabi-objcopy", plus
        	// ".exe" on Windows.
        	String pathObjcopy = Paths.get(toolchainPath, compilerPrefix + OBJCOPY_BIN).normalize().toString();
			if (pathObjcopy != null && !pathObjcopy.isEmpty()) {
				ArrayList<String> hexFilesList = createTmpHexFiles(pathObjcopy);
				// A shorter list means a conversion stopped early, and then nothing is merged.
				if (hexFilesList.size() != fArtifactNameList.size()) {
					return;
				}
				createHexFile(project, hexFilesList, confType);
				// The temporary files are removed only after the merge, and the refresh lets the
				// workspace see the new file.
				for (String tmpHex : hexFilesList) {
					File f = new File(tmpHex);
					f.delete();
				}
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each artifact as "tmp.hex" in the artifact's own directory with "objcopy -O ihex".
	 * The loop stops at the first non-zero exit code and returns only the files made so far.
	 */
	private ArrayList<String> createTmpHexFiles(String pathObjcopy) throws IOException, InterruptedException {
		ArrayList<String> hexFilesList = new ArrayList<>();
		for (String artifact : fArtifactNameList) {
			String dest = new StringBuilder(new Path(artifact).removeLastSegments(1).toOSString()).
					append(File.separator).append("tmp.hex").toString(); //$NON-NLS-1$

			String []cmdarray = new String[] {pathObjcopy, "-O", "ihex", artifact, dest};//$NON-NLS-1$ //$NON-NLS-2$
			int exitValue = execCmd(cmdarray);
			if (exitValue != 0) {
				break;
			}
			hexFilesList.add(dest);
		}
		return hexFilesList;
	}

	private int execCmd(String[] cmdarray) throws IOException, InterruptedException {

		Process proc = Runtime.getRuntime().exec(cmdarray);

		// Both output streams are drained on their own threads, so the child cannot block on a
		// full pipe before waitFor returns its exit code.
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());
		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());

		errorGobbler.start();
		outputGobbler.start();

		return proc.waitFor();
	}

	private void createHexFile(IProject project, ArrayList<String> hexFilesList, String confType) throws IOException, InterruptedException {

		// The target is "<location>/<name>_<type>.hex"; for example, project "P" of type Debug
		// gives "P_Debug.hex". An existing file is overwritten, and the temporary files are
		// appended byte for byte in list order.
		StringBuilder dest = new StringBuilder(project.getLocation().toOSString()).append(File.separator).append(project.getName());
		if (confType != null) {
			dest.append("_").append(confType);
		}
		dest.append(".hex");//$NON-NLS-1$

		try (OutputStream outStream = new FileOutputStream(new File(dest.toString()))) {
			byte[] buf  = new byte[10000];
			int b = 0;
			for (String hexFile : hexFilesList) {
				try (InputStream inStream = new FileInputStream(hexFile)) {
					// read returns -1 only at end of file, so every chunk, including a short last
					// one, is copied with its actual length.
					while((b=inStream.read(buf)) >= 0) {
						outStream.write(buf, 0, b);
						outStream.flush();
					}
				}
			}
		}
	}

	/**
	 * Reads its stream line by line and discards the lines until the stream ends; a read error is
	 * printed.
	 */
	class StreamGobbler extends Thread
	{
		InputStream is;

		StreamGobbler(InputStream is)
		{
			this.is = is;
		}

		@Override
		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				while (br.readLine() != null) {}
			} catch (IOException ioe)
			  {
				ioe.printStackTrace();
			  }
		}
	}
}
