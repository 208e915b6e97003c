/* Stand-in for CDT (not served): a build option, held in memory. */
package org.eclipse.cdt.managedbuilder.core;

public class Option implements IOption {
	private final IBuildObject parent;
	private final String id;
	private Object value;

	public Option(IBuildObject parent, String id, Object value) {
		this.parent = parent;
		this.id = id;
		this.value = value;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public String getBaseId() {
		return id;
	}

	@Override
	public String getStringValue() throws BuildException {
		// A value that is not a String throws ClassCastException here, where CDT throws
		// BuildException.
		return (String) value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
