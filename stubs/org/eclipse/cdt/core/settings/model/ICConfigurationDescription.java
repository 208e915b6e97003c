/* Stand-in for CDT, which no registry serves: only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getId();

	String getName();
}
