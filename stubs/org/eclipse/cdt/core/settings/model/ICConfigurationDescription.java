/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getId();

	String getName();
}
