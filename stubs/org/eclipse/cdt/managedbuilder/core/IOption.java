/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	IBuildObject getParent();

	String getBaseId();

	String getStringValue() throws BuildException;

	Object getValue();

	void setValue(String value) throws BuildException;
}
