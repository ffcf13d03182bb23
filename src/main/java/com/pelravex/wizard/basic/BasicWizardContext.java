/*
 * The string-keyed get/set contract that AbstractBasicContext implements.
 */
package com.pelravex.wizard.basic;

public interface BasicWizardContext {
	public Object getValue(String key);
	public void setValue(String key, Object value);
}
