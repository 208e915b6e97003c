/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.buildproperties;

public interface IBuildPropertyValue {
	String getId();
}
