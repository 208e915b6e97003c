/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IBuildObject {
	IConfiguration getParent();

	/** @return the option of the tool-chain whose base id is the given one, or null */
	IOption getOptionBySuperClassId(String id);
}
