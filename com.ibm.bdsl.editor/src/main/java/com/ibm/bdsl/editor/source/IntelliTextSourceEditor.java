/*
 * Extends the source viewer with four pop-up information presenters: an outline navigator, a
 * grammar view, a vocabulary view and a raw vocabulary view. configure fetches and installs them
 * from an IntelliTextSourceEditorConfiguration after the base configuration, and unconfigure
 * uninstalls and clears them before the base teardown. doOperation routes the matching show
 * operations to the presenters, and canDoOperation reports each as available only while its
 * presenter is set. The outline navigator is installed only when supportOutlineNavigator returns
 * true, which it does not here, so subclasses decide.
 */
package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;

import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;

public class IntelliTextSourceEditor extends IntelliTextSourceViewer {


	/**
	 * Set only when supportOutlineNavigator returns true during configure; otherwise it stays
	 * null.
	 */
	private IInformationPresenter fOutlineNavigator;
	private IInformationPresenter fGrammarPresenter;
	private IInformationPresenter fVocabularyPresenter;
	private IInformationPresenter fRawVocabularyPresenter;

	public IntelliTextSourceEditor(final Composite parent, final IVerticalRuler verticalRuler, final int styles, final IntelliTextEnvironment environment) {
		// This form passes no overview ruler and does not show the annotation overview.
		super(parent, verticalRuler, null, false, styles, environment);
	}

	public IntelliTextSourceEditor(final Composite parent, final IVerticalRuler verticalRuler, final IOverviewRuler overviewRuler, final boolean showAnnotationsOverview, final int styles, final IntelliTextEnvironment environment) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles, environment);
	}

	@Override
	public void doOperation(final int operation) {
		// With no text widget or no focus, every operation is ignored, including those the base
		// viewer would handle.
		if (getTextWidget() != null && hasFocus()) {
			switch (operation) {
			case SHOW_GRAMMAR:
				fGrammarPresenter.showInformation();
				return;
			case SHOW_VOCABULARY:
				fVocabularyPresenter.showInformation();
				return;
			case SHOW_RAW_VOCABULARY:
				fRawVocabularyPresenter.showInformation();
				return;
			case SHOW_OUTLINE_NAVIGATOR:
				// An absent navigator makes the request a no-op rather than passing it on to the
				// base viewer.
				if (fOutlineNavigator != null) {
					fOutlineNavigator.showInformation();
				}
				return;
			default:
				break;
			}
			// Reached only by operations that the cases above do not consume.
			super.doOperation(operation);
		}
	}

	@Override
	public boolean canDoOperation(final int operation) {

		if (operation == SHOW_OUTLINE_NAVIGATOR) {
			if (fOutlineNavigator != null) return true;
			return false;
		} else if (operation == SHOW_GRAMMAR) {
			if (fGrammarPresenter != null) return true;
			return false;
		} else if (operation == SHOW_VOCABULARY) {
			if (fVocabularyPresenter != null) return true;
			return false;
		} else if (operation == RELOAD_DEFINITION) { 
			return true;
		} else if (operation == SHOW_RAW_VOCABULARY) {
			if (fRawVocabularyPresenter != null) return true;
			return false;
		}
		return super.canDoOperation(operation);
	}

	@Override
	public void configure(final SourceViewerConfiguration configuration) {
		super.configure(configuration);

		// Any other configuration type leaves all presenters null, so canDoOperation reports the
		// four show operations as unavailable.
		if (configuration instanceof IntelliTextSourceEditorConfiguration) {

			if (supportOutlineNavigator()) {
				fOutlineNavigator = ((IntelliTextSourceEditorConfiguration) configuration).getOutlineNavigator(this);
				fOutlineNavigator.install(this);
			}
			fGrammarPresenter = ((IntelliTextSourceEditorConfiguration) configuration).getGrammarPresenter(this);
			fGrammarPresenter.install(this);
			fVocabularyPresenter = ((IntelliTextSourceEditorConfiguration) configuration).getVocabularyPresenter(this);
			fVocabularyPresenter.install(this);
			fRawVocabularyPresenter = ((IntelliTextSourceEditorConfiguration) configuration).getRawVocabularyPresenter(this);
			fRawVocabularyPresenter.install(this);
		}
	}
	
	/**
	 * Returns true if the outline navigator is supported for this editor, else false.
	 * @return true if the outline navigator is supported for this editor, else false.
	 */
	protected boolean supportOutlineNavigator() {
		// By default there is no outline navigator; a subclass returns true to have configure
		// install one.
		return false;
	}
	/**
	 * Returns the outline navigator content provider.
	 * @return the outline navigator content provider.
	 */
	protected ITreeContentProvider getOutlineNavigatorContentProvider() {
		return null;
	}
	/**
	 * Returns the outline navigator label provider.
	 * @return the outline navigator label provider
	 */
	protected ILabelProvider getOutlineNavigatorLabelProvider() {
		return null;
	}
	
	@Override
	public void unconfigure() {
		// Each presenter is set to null after uninstall, so canDoOperation reports it as
		// unavailable and a later configure can install a new one.
		if (fOutlineNavigator != null) {
			fOutlineNavigator.uninstall();
			fOutlineNavigator = null;
		}

		if (fGrammarPresenter != null) {
			fGrammarPresenter.uninstall();
			fGrammarPresenter = null;
		}

		if (fVocabularyPresenter != null) {
			fVocabularyPresenter.uninstall();
			fVocabularyPresenter = null;
		}

		if (fRawVocabularyPresenter != null) {
			fRawVocabularyPresenter.uninstall();
			fRawVocabularyPresenter = null;
		}

		super.unconfigure();
	}
}
