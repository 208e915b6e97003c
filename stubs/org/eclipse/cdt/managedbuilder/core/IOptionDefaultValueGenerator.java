/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionDefaultValueGenerator {
	Object generateDefaultValue(IOption option);
}
