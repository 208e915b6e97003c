/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	void setDefaultConfiguration(String configName);

	IManagedProject getManagedProject();
}
