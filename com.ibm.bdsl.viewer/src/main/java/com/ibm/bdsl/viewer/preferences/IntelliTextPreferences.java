/*
 * Key strings under which the editor's settings live in a preference store, plus four profile
 * names. The helper stores DEVELOPER_PROFILE as the default value of USER_PROFILE, so that profile
 * string is used as a value rather than as a key.
 */
package com.ibm.bdsl.viewer.preferences;

public interface IntelliTextPreferences
{
	/**
	 * Key whose stored value is a profile name string; its default is DEVELOPER_PROFILE.
	 */
	String USER_PROFILE = "brleditor_user_profile";
	String SMART_PROFILE = "brleditor_smart_profile";
	String DEVELOPER_PROFILE = "brleditor_developer_profile";
	String CUSTOM_PROFILE  = "brleditor_custom_profile";

	String MERGE_COMPLETION_PROPOSAL = "brleditor_merge_completion_proposal";
	String SMART_PREDICTION = "brleditor_smart_prediction";
	String TEMPLATE_PREDICTION = "brleditor_template_prediction";
	String MULTIPLE_PREDICTION = "brleditor_multiple_prediction";
	/**
	 * The key string is what the store persists, so changing its spelling would lose values
	 * already saved under it.
	 */
	String COMPLETION_SIGNIFICANT_WITHSPACES = "brleditor_completion_significant_whitspaces";
	String COMPLETION_MENU_STRATEGY = "brleditor_completion_menu_strategy";
	String COMPLETION_RESTART = "brleditor_completion_restart";
	String COMPLETION_PRESENTER = "brleditor_completion_presenter";
	String COMPLETION_UNFILTERED_PREDICTIONS = "brleditor_unfiltered_predictions";
	String DOUBLECLICK_STRATEGY = "brleditor_doubleclick_strategy";
	String PATTERN_ENABLED = "brleditor_pattern_enabled";
	String PARSE_DELAY = "brleditor_parsing_delay";
	String SEMANTIC_HIGHLIGHTING = "brleditor_semantic_highlighting";
	String FILTER_UNREACHABLE = "brleditor_filter_unreachable";
	/**
	 * These last four keys carry no brleditor_ prefix, unlike the keys above them.
	 */
	String SHOW_ADDITIONAL_INFO = "show_additional_information";
	String ADDITIONAL_INFO_SIZE = "additional_information_size";
	String EXCLUDE_PARAM_FROM_FILTERING = "exclude_param_from_filtering";
	String EXPLICIT_PATTERN_FILTERING = "explicit_pattern_filtering";
}
