/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();
}
