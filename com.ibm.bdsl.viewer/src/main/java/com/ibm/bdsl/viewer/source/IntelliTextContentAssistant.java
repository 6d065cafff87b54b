/*
 * Makes the JFace content assistant follow two preference keys: completion is enabled only when
 * COMPLETION_PRESENTER is false, and auto-activation is on only when it is enabled and
 * COMPLETION_MENU_STRATEGY is true. install reads both keys, registers a listener that recomputes
 * them on change, and prepares the PredictionProcessor registered for the default content type;
 * uninstall disposes that processor and removes the listener. The active flag tracks the
 * possible-completions popup from when it is shown until the base class reports it closed.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.contentassist.PredictionProcessor;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Content assist feature
 */
public class IntelliTextContentAssistant extends ContentAssistant {
	private final IntelliTextSourceViewer sourceViewer;

	/**
	 * Set by showPossibleCompletions and reset in possibleCompletionsClosed.
	 */
	private boolean active;

	private boolean enabled;

	private boolean autoComplete;

	/**
	 * Each branch rereads only its own key but reapplies auto-activation from both flags, so
	 * changing either key keeps the combined rule.
	 */
	private final IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if (IntelliTextPreferences.COMPLETION_MENU_STRATEGY.equals(event.getProperty())) {
				@SuppressWarnings("deprecation")
				IPreferenceStore preferenceStore = sourceViewer.getEnvironment()
						.getPreferenceStore();
				autoComplete = preferenceStore.getBoolean(
						IntelliTextPreferences.COMPLETION_MENU_STRATEGY);
				enableAutoActivation(enabled && autoComplete);
			} else if (IntelliTextPreferences.COMPLETION_PRESENTER.equals(event.getProperty())) {
				@SuppressWarnings("deprecation")
				IPreferenceStore preferenceStore = sourceViewer.getEnvironment()
						.getPreferenceStore();
				enabled = !preferenceStore.getBoolean(
						IntelliTextPreferences.COMPLETION_PRESENTER);
				enableAutoActivation(enabled && autoComplete);
			}
		}
	};

	public IntelliTextContentAssistant(IntelliTextSourceViewer sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	@Override
	public IContentAssistProcessor getContentAssistProcessor(String contentType) {
		// Returning null while disabled leaves the assistant with no processor, so no proposals
		// are computed.
		return enabled ? super.getContentAssistProcessor(contentType) : null;
	}

	@Override
	protected void install() {
		super.install();
		@SuppressWarnings("deprecation")
		IPreferenceStore preferenceStore = sourceViewer.getEnvironment().getPreferenceStore();
		this.autoComplete = preferenceStore
				.getBoolean(IntelliTextPreferences.COMPLETION_MENU_STRATEGY);
		this.enabled = !preferenceStore
				.getBoolean(IntelliTextPreferences.COMPLETION_PRESENTER);
		enableAutoActivation(enabled && autoComplete);
		// Registered after the initial read, so only later changes arrive through the listener.
		preferenceStore.addPropertyChangeListener(propertyChangeListener);
		// The cast throws ClassCastException unless the processor for the default content type is
		// a PredictionProcessor.
		PredictionProcessor processor = (PredictionProcessor) super
				.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
		processor.prepare();
	}

	@Override
	public void uninstall() {
		PredictionProcessor processor = (PredictionProcessor) super
				.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
		processor.dispose();
		IPreferenceStore preferenceStore = sourceViewer.getEnvironment().getPreferenceStore();
		preferenceStore.removePropertyChangeListener(propertyChangeListener);
		super.uninstall();
	}

	@Override
	public void enablePrefixCompletion(boolean enabled) {
		// Prefix completion is refused outright for this assistant, whatever the argument.
		throw new UnsupportedOperationException();
	}

	/**
	 * Indicates whether possible completions are activated
	 * @return <code>true</code> if possible completions are activated
	 */
	public final boolean isPossibleCompletionsActive() {
		return active;
	}

	@Override
	public String showPossibleCompletions() {
		active = true;
		return super.showPossibleCompletions();
	}

	/**
	 * Closes possible completions (if activated)
	 */
	public void closePossibleCompletions() {
		// Closing goes through hide; the active flag is reset when the base class then calls
		// possibleCompletionsClosed.
		hide();
	}

	@Override
	protected void possibleCompletionsClosed() {
		super.possibleCompletionsClosed();
		active = false;
	}
}
