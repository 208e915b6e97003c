/* Stand-in for CDT (not served): called members only. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {
	/** Replaces each ${Name} in value; a name it does not know gives nonexistentMacrosValue. */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException;
}
