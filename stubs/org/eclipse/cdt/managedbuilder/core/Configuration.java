/* Stand-in for CDT (not served): one build configuration, held in memory. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.core.resources.IProject;

public class Configuration implements IConfiguration, ICConfigurationDescription {
	private final ManagedBuildInfo info;
	private final String name;
	private final IConfiguration parent;
	/** The tool-chain's id; its options, by base id; the build properties, as property id to value id. */
	public String toolChainId;
	public final Map<String, IOption> options = new HashMap<>();
	public final Map<String, String> properties = new HashMap<>();

	private final IToolChain toolChain = new IToolChain() {
		@Override
		public String getId() {
			return toolChainId;
		}

		@Override
		public IConfiguration getParent() {
			return Configuration.this;
		}

		@Override
		public IOption getOptionBySuperClassId(String id) {
			return options.get(id);
		}
	};

	/** A configuration of the project of info (a parent configuration has none) named name. */
	public Configuration(ManagedBuildInfo info, String name, IConfiguration parent) {
		this.info = info;
		this.name = name;
		this.parent = parent;
		if (info != null) {
			info.configurations.add(this);
		}
	}

	/** Adds a string option to the tool-chain. */
	public void addOption(String id, String value) {
		options.put(id, new Option(toolChain, id, value));
	}

	public IProject getProject() {
		return info.project;
	}

	@Override
	public String getId() {
		return info == null ? name : info.project.getName() + '.' + name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public String getArtifactName() {
		return "${ProjName}";
	}

	@Override
	public String getArtifactExtension() {
		return "elf";
	}

	@Override
	public IBuildObjectProperties getBuildProperties() {
		return id -> properties.containsKey(id) ? (IBuildProperty) () -> () -> properties.get(id) : null;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}
}
