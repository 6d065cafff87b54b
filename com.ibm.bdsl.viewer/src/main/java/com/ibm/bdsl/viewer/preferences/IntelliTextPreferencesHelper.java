/*
 * Registers a default value for each setting key in IntelliTextPreferences on a JFace preference
 * store. A store default applies only while no explicit value is saved for that key, so calling
 * this leaves values the user has set untouched.
 */
package com.ibm.bdsl.viewer.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public class IntelliTextPreferencesHelper
{
	/**
	 * The private constructor prevents instances; the class offers only a static method.
	 */
	private IntelliTextPreferencesHelper()
	{
	}
	
	/**
	 * Should run before settings are read, so that reads of unset keys return these defaults
	 * instead of the store's built-in zero, false or empty values.
	 */
	public static void initializeDefaultPreferences(IPreferenceStore store)
	{
		// The default is the DEVELOPER_PROFILE string itself, so readers compare the stored value
		// against the profile constants.
		store.setDefault(IntelliTextPreferences.USER_PROFILE, IntelliTextPreferences.DEVELOPER_PROFILE);
		store.setDefault(IntelliTextPreferences.COMPLETION_PRESENTER, false);
		store.setDefault(IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL, true);
		store.setDefault(IntelliTextPreferences.SMART_PREDICTION, true);
		store.setDefault(IntelliTextPreferences.TEMPLATE_PREDICTION, true);
		store.setDefault(IntelliTextPreferences.MULTIPLE_PREDICTION, false);
		store.setDefault(IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES, false);
		store.setDefault(IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS, false);
		store.setDefault(IntelliTextPreferences.COMPLETION_MENU_STRATEGY, true);
		store.setDefault(IntelliTextPreferences.COMPLETION_RESTART, true);
		store.setDefault(IntelliTextPreferences.DOUBLECLICK_STRATEGY, true);
		store.setDefault(IntelliTextPreferences.PATTERN_ENABLED, true);
		// The int overload of setDefault is used here and for ADDITIONAL_INFO_SIZE, so these two
		// keys are read as ints; the rest are booleans apart from the profile.
		store.setDefault(IntelliTextPreferences.PARSE_DELAY, 300);
		store.setDefault(IntelliTextPreferences.SEMANTIC_HIGHLIGHTING, true);
		store.setDefault(IntelliTextPreferences.FILTER_UNREACHABLE, false);
		store.setDefault(IntelliTextPreferences.SHOW_ADDITIONAL_INFO, true);
		store.setDefault(IntelliTextPreferences.ADDITIONAL_INFO_SIZE, 55);
		store.setDefault(IntelliTextPreferences.EXCLUDE_PARAM_FROM_FILTERING, true);
		store.setDefault(IntelliTextPreferences.EXPLICIT_PATTERN_FILTERING, false);
	}
}
