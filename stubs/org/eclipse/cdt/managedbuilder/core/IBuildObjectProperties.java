/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;

public interface IBuildObjectProperties {
	/** @return the property, or null where it is not set */
	IBuildProperty getProperty(String id);
}
