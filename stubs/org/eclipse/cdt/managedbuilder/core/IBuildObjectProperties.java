/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;

public interface IBuildObjectProperties {
	/** @return the property, or null where it is not set */
	IBuildProperty getProperty(String id);
}
