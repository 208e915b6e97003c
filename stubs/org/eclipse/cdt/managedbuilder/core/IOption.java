/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	IBuildObject getParent();

	String getBaseId();

	String getStringValue() throws BuildException;

	Object getValue();

	void setValue(String value) throws BuildException;
}
