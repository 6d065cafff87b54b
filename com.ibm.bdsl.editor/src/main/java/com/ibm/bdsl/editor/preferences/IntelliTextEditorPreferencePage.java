package com.ibm.bdsl.editor.preferences;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Allows users to edit the BRLEditor plugin IntelliText-related preferences.
 */
public class IntelliTextEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage,
		IntelliTextPreferences {
	/** {@value} */
	protected static final String DESC = "Desc"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_FILTER_UNREACHABLE = "Prop.FilterUnreachable"; //$NON-NLS-1$

	private static final String PROP_SEMANTIC_HIGHLIGHTING = "Prop.SemanticHighlighting"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_PARSE_DELAY = "Prop.ParseDelay"; //$NON-NLS-1$
	private static final String PROP_PATTERN_ENABLED = "Prop.PatternEnabled"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_DOUBLE_CLICK_STRATEGY = "Prop.DoubleClickStrategy"; //$NON-NLS-1$
	private static final String PROP_COMPLETION_UNFILTERED_PREDICTIONS = "Prop.CompletionUnfilteredPredictions";//$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_COMPLETION_RESTART = "Prop.CompletionRestart"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_COMPLETION_STRATEGY = "Prop.CompletionStrategy"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_TEMPLATE_PREDICTION = "Prop.TemplatePrediction"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_SMART_PREDICTION = "Prop.SmartPrediction"; //$NON-NLS-1$
	/** {@value} */
	protected static final String PROP_COMPLETION_PRESENTER = "Prop.CompletionPresenter"; //$NON-NLS-1$
	private static final String PROP_CUSTOM_PROFILE = "Prop.CustomProfile"; //$NON-NLS-1$
	private static final String PROP_DEVELOPER_PROFILE = "Prop.DeveloperProfile"; //$NON-NLS-1$
	private static final String PROP_SMART_PROFILE = "Prop.SmartProfile"; //$NON-NLS-1$

	private static final String PROP_USER_PROFILE = "Prop.UserProfile"; //$NON-NLS-1$
	/** {@value} */
	public static final String CLASSNAME = "IntelliTextEditorPreferencePage";//$NON-NLS-1$
	private RadioGroupFieldEditor userProfile;

	/**
	 * Fires on every radio selection, so choosing a profile re-applies its enable state and values
	 * at once, before the page is stored.
	 */
	private final IPropertyChangeListener userProfileListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getProperty() == FieldEditor.VALUE) {
				setUserProfile((String)event.getNewValue());
			}
		}
	};

	/**
	 * Profile-dependent check boxes, kept as fields so setUserProfile can enable, disable and
	 * overwrite them.
	 */
	private BooleanField completionPresenter;
	private BooleanField smartPrediction;
	private BooleanField templatePrediction;
	private BooleanField completionMenuStrategy;
	private BooleanField completionRestart;
	private BooleanField completionUnfilteredPredictions;
	private BooleanField doubleClickStrategy;
	private BooleanField patternMode;

	/**
	 * Creates a preference page using the editor preference store.
	 */
	public IntelliTextEditorPreferencePage() {
		// Needs the plugin to be started, since getDefault() is used without a null check.
		this(IntelliTextPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Creates a preference page using the given preference store.
	 */
	public IntelliTextEditorPreferencePage(IPreferenceStore store) {
		// GRID lays the editors out in columns; the spacers below span 2 columns to fill a whole
		// row.
		super(GRID);
		setPreferenceStore(store);
		setDescription(getString(DESC));
	}

	protected String getString(String key) {
		// Keys are prefixed with the class name, e.g. DESC is looked up as
		// "IntelliTextEditorPreferencePage.Desc".
		return IntelliTextPlugin.getDefault().getString(CLASSNAME + '.' + key);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		// The stored values must be exactly the three strings setUserProfile compares against; any
		// other stored value makes it throw.
		userProfile = new RadioGroupFieldEditor(USER_PROFILE,
				getString(PROP_USER_PROFILE), 1, new String[][] {
						{ getString(PROP_SMART_PROFILE), SMART_PROFILE },
						{ getString(PROP_DEVELOPER_PROFILE), DEVELOPER_PROFILE },
						{ getString(PROP_CUSTOM_PROFILE), CUSTOM_PROFILE } },
				getFieldEditorParent());
		addField(userProfile);

		// An empty label used as a blank row between the profile choice and the check boxes it
		// controls.
		this.createSpacer(getFieldEditorParent(), 2);
		completionPresenter = new BooleanField(COMPLETION_PRESENTER, getString(PROP_COMPLETION_PRESENTER),
				getFieldEditorParent());
		addField(completionPresenter);
		smartPrediction = new BooleanField(SMART_PREDICTION, getString(PROP_SMART_PREDICTION), getFieldEditorParent());
		addField(smartPrediction);
		templatePrediction = new BooleanField(TEMPLATE_PREDICTION, getString(PROP_TEMPLATE_PREDICTION),
				getFieldEditorParent());
		addField(templatePrediction);
		completionMenuStrategy = new BooleanField(COMPLETION_MENU_STRATEGY, getString(PROP_COMPLETION_STRATEGY),
				getFieldEditorParent());
		addField(completionMenuStrategy);
		completionRestart = new BooleanField(COMPLETION_RESTART, getString(PROP_COMPLETION_RESTART),
				getFieldEditorParent());
		addField(completionRestart);
		completionUnfilteredPredictions = new BooleanField(COMPLETION_UNFILTERED_PREDICTIONS,
				getString(PROP_COMPLETION_UNFILTERED_PREDICTIONS), getFieldEditorParent());
		addField(completionUnfilteredPredictions);
		doubleClickStrategy = new BooleanField(DOUBLECLICK_STRATEGY, getString(PROP_DOUBLE_CLICK_STRATEGY),
				getFieldEditorParent());
		addField(doubleClickStrategy);
		patternMode = new BooleanField(PATTERN_ENABLED, getString(PROP_PATTERN_ENABLED), getFieldEditorParent());
		addField(patternMode);

		this.createSpacer(getFieldEditorParent(), 2);
		// The parsing delay and the two options below are outside the profiles and always stay
		// editable.
		addField(new IntegerFieldEditor(PARSE_DELAY, getString(PROP_PARSE_DELAY), getFieldEditorParent()));
		addField(new BooleanFieldEditor(SEMANTIC_HIGHLIGHTING, getString(PROP_SEMANTIC_HIGHLIGHTING),
				getFieldEditorParent()));
		addField(new BooleanFieldEditor(FILTER_UNREACHABLE, getString(PROP_FILTER_UNREACHABLE),
				getFieldEditorParent()));
	}

	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#initialize()
	 */
	@Override
	protected void initialize() {
		// super.initialize() first loads every editor from the store; initFieldEditors then
		// overrides the profile-dependent ones, so this order matters.
		super.initialize();
		initFieldEditors();
	}

	/**
	 * Load appropriate values into the FieldEditors based on the currently-selected profile.
	 */
	protected void initFieldEditors() {
		// Applies the stored profile before the listener is attached, so the initial state comes
		// from the store rather than from a change event.
		setUserProfile(getPreferenceStore().getString(USER_PROFILE));
		// A FieldEditor holds a single listener, so this replaces the one the page installed in
		// super.initialize().
		userProfile.setPropertyChangeListener(userProfileListener);
	}

	/**
	 * Creates a spacer control with vertical alignment for the given number of columns.
	 * 
	 * @param parent
	 *            parent to create the control on
	 * @param span
	 *            number of columns to span
	 */
	protected void createSpacer(Composite parent, int span) {
		Label label = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		label.setLayoutData(gd);
	}

	@Override
	protected void performDefaults() {
		// The defaults have just been loaded into the editors; the default profile is re-applied so
		// the enable state and forced values match the profile the radio now shows.
		super.performDefaults();
		setUserProfile(getPreferenceStore().getDefaultString(USER_PROFILE));
	}

	/**
	 * Enables or disables the profile-dependent field editors and sets or reloads their values according to the
	 * given profile.
	 * 
	 * @param profile
	 *            the currently-selected user profile ("smart mode", "developer mode", etc)
	 */
	protected void setUserProfile(String profile) {
		// Smart forces fixed values on every option, developer fixes some and loads the rest,
		// custom loads everything from the store.
		Composite p = getFieldEditorParent();
		if (SMART_PROFILE.equals(profile)) {
			completionPresenter.setEnabled(false, p);
			smartPrediction.setEnabled(false, p);
			templatePrediction.setEnabled(false, p);
			completionMenuStrategy.setEnabled(false, p);
			completionRestart.setEnabled(false, p);
			completionUnfilteredPredictions.setEnabled(false, p);
			doubleClickStrategy.setEnabled(false, p);
			patternMode.setEnabled(false, p);

			// In smart mode unfiltered predictions is the only option forced off.
			completionPresenter.setValue(true, p);
			smartPrediction.setValue(true, p);
			templatePrediction.setValue(true, p);
			completionMenuStrategy.setValue(true, p);
			completionRestart.setValue(true, p);
			completionUnfilteredPredictions.setValue(false, p);
			doubleClickStrategy.setValue(true, p);
			patternMode.setValue(true, p);
		}
		else if (DEVELOPER_PROFILE.equals(profile)) {
			completionPresenter.setEnabled(false, p);
			smartPrediction.setEnabled(true, p);
			templatePrediction.setEnabled(true, p);
			completionMenuStrategy.setEnabled(false, p);
			completionRestart.setEnabled(false, p);
			completionUnfilteredPredictions.setEnabled(true, p);
			doubleClickStrategy.setEnabled(false, p);
			patternMode.setEnabled(true, p);

			// Options the developer profile lets the user change are reloaded from the store
			// instead of being forced.
			completionPresenter.setValue(false, p);
			smartPrediction.load();
			templatePrediction.load();
			completionMenuStrategy.setValue(true, p);
			completionRestart.setValue(true, p);
			completionUnfilteredPredictions.load();
			doubleClickStrategy.setValue(true, p);
			patternMode.load();
		}
		else if (CUSTOM_PROFILE.equals(profile)) {
			completionPresenter.setEnabled(true, p);
			smartPrediction.setEnabled(true, p);
			templatePrediction.setEnabled(true, p);
			completionMenuStrategy.setEnabled(true, p);
			completionRestart.setEnabled(true, p);
			completionUnfilteredPredictions.setEnabled(true, p);
			doubleClickStrategy.setEnabled(true, p);
			patternMode.setEnabled(true, p);

			// Custom shows the stored value of every option and lets the user edit all of them.
			completionPresenter.load();
			smartPrediction.load();
			templatePrediction.load();
			completionMenuStrategy.load();
			completionRestart.load();
			completionUnfilteredPredictions.load();
			doubleClickStrategy.load();
			patternMode.load();
		}
		else {
			// An empty profile string, which is what the store returns for a missing preference,
			// also ends up here.
			throw new RuntimeException();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * A BooleanFieldEditor whose displayed value can be set directly, without storing it.
	 */
	private static class BooleanField extends BooleanFieldEditor {

		/**
		 * Initializes the <code>BooleanFieldEditor</code> instance where name is the value stored in preferences, labelText
		 * is the label for the GUI control and parent is the parent panel.
		 */
		public BooleanField(String name, String labelText, Composite parent) {
			super(name, labelText, parent);
		}

		/**
		 * Sets the selection of the check box to the given value if it differs from the current one.
		 */
		public void setValue(boolean value, Composite parent) {
			// Only the check box widget is changed; the value reaches the store only when the page
			// stores its editors.
			if (getBooleanValue() != value) {
				getChangeControl(parent).setSelection(value);
			}
		}
	}

	@Override
	public void dispose() {
		// Detaches the listener before disposal so no profile change is handled on disposed
		// widgets.
		userProfile.setPropertyChangeListener(null);
		super.dispose();
	}
}
