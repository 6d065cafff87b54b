package com.ibm.bdsl.viewer.contentassist;

import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.structure.StructureEditorWrapper;
import com.ibm.bdsl.viewer.template.TemplatePredictionProposal;
import com.ibm.bdsl.viewer.value.ValueEditorWrapper;
import com.ibm.bdsl.viewer.vocui.VocabularyUIImages;

import ilog.rules.brl.brldf.IlrBRLDefinitionHelper;
import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.brldf.IlrBRLGrammarContext;
import ilog.rules.brl.brldf.IlrBRLVariable;
import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.IlrBRLPredictions;
import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.brl.structure.editor.IlrSentenceEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditorFactory;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.brl.value.editor.IlrValueEditorFactory;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;

/**
 * This class is in charge of initializing and computing completion proposals.<br/>
 * It computes completion proposals dynamically from the document of the
 * {@link IntelliTextSourceViewer} it is attached to.
 * 
 */
public class PredictionProcessor implements IContentAssistProcessor {

	/**
	 * Word delimiters for "code-like" text.
	 * 
	 * @see IlrBRLDefinitionHelper#isIdeograph(char)
	 */
	private static final String CODE_LIKE_DELIMITERS = ".(,)"; //$NON-NLS-1$

	/**
	 * Completion proposal that is used if none are available
	 */
	protected static final ICompletionProposal[] NO_COMPLETION_PROPOSAL = new ICompletionProposal[0];

	/**
	 * The editor viewer giving access to the document
	 */
	private IntelliTextSourceViewer viewer;

	/**
	 * True if the document is in editable state
	 */
	private boolean editable;

	/**
	 * The prefix string buffer used to avoid instantiating too many strings
	 */
	private StringBuffer prefix = new StringBuffer();

	/**
	 * The predictions associated with the content assist processor
	 */
	private final IlrBRLPredictions predictions;

	/**
	 * The unfiltered predictions associated with the content assist processor
	 */
	private final IlrBRLPredictions unfilteredPredictions;

	/**
	 * True if at least one space character is significant at the beginning of prediction proposals
	 */
	private boolean significantWhitespaces;

	/**
	 * True if unfiltered predictions are enabled.
	 */
	private boolean unfilteredPredictionsEnabled;

	/**
	 * The prediction collection filtered when arranging the completion proposal
	 * list
	 */
	private final ArrayList<IlrParserPrediction> filter = new ArrayList<IlrParserPrediction>();

	/**
	 * The unfiltered predictions collection when arranging the completion proposal
	 * list.
	 */
	private final ArrayList<IlrParserPrediction> unfilter = new ArrayList<IlrParserPrediction>();

	/**
	 * The list of filtered prediction items filled when arranging the proposal list
	 */
	private final ArrayList<ICompletionProposal> res = new ArrayList<ICompletionProposal>();

	/**
	 * The class loader used for the whole completion performances
	 */
	private ClassLoader classLoader;

	/**
	 * The value editor wrapper active then activating any value editor
	 */
	private final ValueEditorWrapper valueEditorWrapper;

	/**
	 * The structure editor wrapper active then activating any structure editor
	 */
	private final StructureEditorWrapper structureEditorWrapper;

	/**
	 * Listener used to watch the BRL editor preferences changes
	 */
	private final IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
		/**
		 * Acts on preference changes
		 */
		public void propertyChange(PropertyChangeEvent event) {
			if (IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL.equals(event.getProperty())) {
				// Both prediction caches get the same merge flag so filtered and unfiltered
				// proposals are built the same way.
				predictions.setMergeProposal(viewer.getEnvironment()
						.getPreferenceStore().getBoolean(
								IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL));
				unfilteredPredictions.setMergeProposal(viewer.getEnvironment()
						.getPreferenceStore().getBoolean(
								IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL));
			} else if (IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES.equals(event.getProperty())) {
				significantWhitespaces = viewer.getEnvironment()
						.getPreferenceStore().getBoolean(
								IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES);
			} else if (IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS.equals(event.getProperty())) {
				unfilteredPredictionsEnabled = viewer.getEnvironment()
						.getPreferenceStore().getBoolean(
								IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS);
			}
		}
	};

	/**
	 * The offset of the last unfiltered prediction.
	 */
	private int lastUnfilteredOffset;

	/**
	 * The offset of the prediction starter.
	 */
	private int lastOffset;

	/**
	 * Listener used to detect text changes
	 */
	private final IDocumentListener documentListener = new IDocumentListener() {
		/**
		 * Listener that invalidate the completion cache any time a text change occurs
		 * on the left
		 * 
		 * @param event
		 *            The document event
		 */
		public void documentAboutToBeChanged(DocumentEvent event) {
			// An edit strictly left of the prediction start shifts the text the predictions were
			// computed for, so the whole cache is dropped, which also clears the unfiltered cache.
			if (lastOffset >= 0 && event.getOffset() < lastOffset) {
				clearCompletionProposalsCache();
			} else if (lastUnfilteredOffset >= 0 && event.getOffset() <= lastUnfilteredOffset) {
				clearUnfilteredCompletionProposalsCache();
			}
		}

		/**
		 * this was implemented to comply with the defined listener
		 * 
		 * @param event
		 *            - the document event
		 */
		public void documentChanged(DocumentEvent event) {
		}
	};

	/**
	 * Constructor that takes an intelli text source viewer by parameter in order
	 * to access to the source document, and therefore get the vocabulary and the
	 * parsing context
	 * 
	 * @param viewer
	 *            The source viewer
	 */
	public PredictionProcessor(IntelliTextSourceViewer viewer) {
		this.viewer = viewer;
		this.valueEditorWrapper = new ValueEditorWrapper();
		this.structureEditorWrapper = new StructureEditorWrapper();
		this.predictions = new IlrBRLPredictions();
		this.unfilteredPredictions = new IlrBRLPredictions();
	}

	/**
	 * initialize predictions
	 */
	public void prepare() {
		// Preferences are read once here and then kept in step by the property listener registered
		// below; dispose removes that listener again.
		IPreferenceStore store = viewer.getEnvironment().getPreferenceStore();
		predictions.setMergeProposal(store
				.getBoolean(IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL));
		unfilteredPredictions.setMergeProposal(store
				.getBoolean(IntelliTextPreferences.MERGE_COMPLETION_PROPOSAL));
		significantWhitespaces = store
				.getBoolean(IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES);
		unfilteredPredictionsEnabled = store
				.getBoolean(IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS);
		store.addPropertyChangeListener(propertyListener);
		// -1 marks both caches as empty; compute treats any offset differing from these as a miss.
		lastUnfilteredOffset = -1;
		lastOffset = -1;
	}

	/**
	 * Connects the processor to the specified document
	 * 
	 * @param doc
	 *            The document to connect to
	 * @param editable
	 *            True if the document lets the user edit it
	 */
	public void connect(AbstractIntelliTextDocument doc, boolean editable) {
		if (doc != null) {
			// The class loader is kept only while connected; disconnect resets it to null, and
			// editor lookups then receive null.
			classLoader = doc.getDefinition().getClassLoader();
			doc.addDocumentListener(documentListener);
			this.editable = editable;
		}
	}

	/**
	 * Disconnects the processor from the specified document
	 * 
	 * @param doc
	 *            The document to disconnect from
	 */
	public void disconnect(AbstractIntelliTextDocument doc) {
		if (doc != null) {
			doc.removeDocumentListener(documentListener);
		}
		// Cleared even when doc is null, so a disconnect always drops the class loader.
		this.classLoader = null;
	}

	/**
	 * Disposes of this content assist processor
	 */
	public void dispose() {
		viewer.getEnvironment().getPreferenceStore()
				.removePropertyChangeListener(propertyListener);
	}

	/**
	 * generate predictions
	 * 
	 * @param length
	 *            - used to specify a place holder length
	 * @param predictions
	 *            - a BRL predictions object
	 */
	private void predict(int length, IlrBRLPredictions predictions) {
		((AbstractIntelliTextDocument) viewer.getDocument()).predict(length, predictions);
	}

	/**
	 * invalidate content assist predictions
	 */
	public void clearCompletionProposalsCache() {
		predictions.clear();
		lastOffset = -1;
		clearUnfilteredCompletionProposalsCache();
	}

	/**
	 * Clear cache for unfiltered completion proposals.
	 */
	protected void clearUnfilteredCompletionProposalsCache() {
		unfilteredPredictions.clear();
		lastUnfilteredOffset = -1;
	}

	/**
	 * Computes the completion proposals from the current selected viewer and
	 * original document offset
	 * 
	 * @param viewer
	 *            The viewer
	 * @param documentOffset
	 *            The viewer selection starting offset
	 * @return The current list of completion proposals
	 */
	public ICompletionProposal[] computeCompletionProposals(
			ITextViewer viewer, int documentOffset) {
		// The hooks and the main computation all append to the shared res list; it is emptied only
		// after being copied, so an empty result leaves nothing behind to clear.
		preComputeCompletionProposals((IntelliTextSourceViewer) viewer, documentOffset, res);
		computeCompletionProposals((IntelliTextSourceViewer) viewer, documentOffset, res);
		postComputeCompletionProposals((IntelliTextSourceViewer) viewer, documentOffset, res);
		if (res.size() == 0) {
			return NO_COMPLETION_PROPOSAL;
		} else {
			final ICompletionProposal[] proposals = res
					.toArray(new ICompletionProposal[res.size()]);
			res.clear();
			return proposals;
		}
	}

	/**
	 * A <code>true</code> return value indicates that the given <code>ch</code> is
	 * allowed to delimit words in the text.
	 *
	 * @param ch
	 *            the character
	 * @param definitionHelper
	 *            the definition helper (non-<code>null</code>)
	 * @return <code>true</code> if <code>ch</code> is allowed to delimit words
	 */
	public static boolean isCompletionDelimiter(char ch, IlrBRLDefinitionHelper definitionHelper) {
		// Whitespace, one of ".(,)" or an ideograph ends a word; the prefix scan stops at the
		// first such character.
		return Character.isWhitespace(ch) || CODE_LIKE_DELIMITERS.indexOf(ch) >= 0 || definitionHelper.isIdeograph(ch);
	}

	/**
	 * Hook method to extend the computation (custom specific code should override
	 * this method)
	 * 
	 * The implementation of this method is empty by default
	 * 
	 * @param viewer
	 *            The intelli text source viewer
	 * @param documentOffset
	 *            The viewer selection starting offset
	 * @param res
	 *            The pre-computed list of completion proposals
	 */
	protected void preComputeCompletionProposals(IntelliTextSourceViewer viewer,
			int documentOffset, ArrayList<ICompletionProposal> res) {
		return;
	}

	/**
	 * Computes the completion proposals from the current selected viewer and
	 * original document offset
	 * 
	 * @param viewer
	 *            The intelli text source viewer
	 * @param documentOffset
	 *            The viewer selection starting offset
	 * @param res
	 *            The current list of completion proposals
	 */
	private void computeCompletionProposals(IntelliTextSourceViewer viewer,
			int documentOffset, ArrayList<ICompletionProposal> res) {
		AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument) viewer.getDocument();
		// Walk left from the caret collecting non-delimiter characters into the prefix; they
		// arrive in reverse and are flipped afterwards. For "a cust|" the loop reads t,s,u,c and
		// stops at the space, giving "cust" with length 4.
		prefix.setLength(0);
		int offset = documentOffset - 1;
		try {
			while (offset >= 0 && !isCompletionDelimiter(doc.getChar(offset), doc.getDefinitionHelper())) {
				prefix.append(doc.getChar(offset));
				offset--;
			}
		} catch (BadLocationException e) {
			// ignore this case
		}
		prefix.reverse();
		int prefixLength = prefix.length();

		// Predictions are keyed on the start of the word being typed, so typing more letters of
		// the same word reuses the cached predictions instead of parsing again. Example: caret 10,
		// prefix length 4 gives key 6.
		if (lastOffset != documentOffset - prefixLength) {
			predictions.clear();
			predict(lastOffset = documentOffset - prefixLength, predictions);
		}

		// Unfiltered predictions are keyed on the exact caret offset, so they are cleared whenever
		// the caret moves.
		if (unfilteredPredictionsEnabled && lastUnfilteredOffset != documentOffset) {
			unfilteredPredictions.clear();
			if (prefixLength > 0) {
				// We don't show unfiltered predictions if the caret is not at a
				// delimiter, i.e. the current word is not complete.
				// For instance, we don't uncheck 'Only show relevant completion proposals' 
				// and have something like a customer.customer.
				boolean canPredict = true;
				if (documentOffset < doc.getLength()) {
					try {
						canPredict = isCompletionDelimiter(doc.getChar(documentOffset), doc.getDefinitionHelper());
					} catch (BadLocationException e) {
					}
				}
				// The offset is recorded even when nothing is predicted, so the same caret
				// position is not checked again until the cache is invalidated.
				lastUnfilteredOffset = documentOffset;
				if (canPredict) {
					predict(documentOffset, unfilteredPredictions);
				}
			}
		}

		if (prefixLength > 0) {
			String prefix = this.prefix.toString();

			// Filters predictions.
			for (Iterator<?> i = predictions.iterator(); i.hasNext();) {
				IlrParserPrediction proposal = (IlrParserPrediction) i.next();
				String text = proposal.getProposal();
				int start;
				// Leading whitespace of a proposal is skipped before prefix matching; this assumes
				// the proposal text is not all whitespace, or charAt runs past its end.
				for (start = 0; Character.isWhitespace(text.charAt(start)); start++) {
					continue;
				}
				if (text.startsWith(prefix, start)) {
					// A proposal equal to the prefix is dropped; otherwise a character exists at
					// start+prefixLength for the whitespace check below.
					if (text.length() - start != prefixLength) {
						// We don't consider exact equality as a new proposal to present.
						if (significantWhitespaces || !Character.isWhitespace(text.charAt(start + prefixLength))) {
							filter.add(proposal);
						}
					}
				}
			}

			// Filters unfiltered predictions.
			if (unfilteredPredictionsEnabled && unfilteredPredictions.size() > 0) {
				for (Iterator<?> i = unfilteredPredictions.iterator(); i.hasNext();) {
					IlrParserPrediction proposal = (IlrParserPrediction) i.next();
					// Only code-like unfiltered predictions are kept, since the caret sits right
					// after a word.
					if (proposal.isCodeLike()) {
						unfilter.add(proposal);
					}
				}
			}
		}
		// A selected range is replaced along with the prefix; y is the selection length, 0 when
		// nothing is selected.
		int replacementLength = viewer.getSelectedRange().y;
		if (filter.size() > 0 || unfilter.size() > 0) {
			res.ensureCapacity(filter.size() + unfilter.size());

			// Unfiltered proposals.
			if (unfilteredPredictionsEnabled) {
				// Unfiltered proposals are inserted at the caret and replace no prefix, and they
				// are listed before the filtered ones.
				for (Iterator<?> i = unfilter.iterator(); i.hasNext();) {
					final IlrParserPrediction proposal = (IlrParserPrediction) i.next();
					if (proposal.isTemplateModeEnabled()) {
						res.add(new TemplatePredictionProposal(proposal, 0, documentOffset, replacementLength, viewer));
					} else if (proposal.isValue()) {
						res.add(new ValuePredictionProposal(proposal, documentOffset, replacementLength, viewer));
					} else {
						res.add(new PredictionProposal(proposal, documentOffset, replacementLength, viewer));
					}
				}
				unfilter.clear();
			}

			// Filtered proposals.
			for (Iterator<?> i = filter.iterator(); i.hasNext();) {
				final IlrParserPrediction proposal = (IlrParserPrediction) i.next();
				if (proposal.isTemplateModeEnabled()) {
					// Filtered proposals start at the beginning of the prefix and widen the
					// replacement by its length, so the typed word is overwritten. Example: caret
					// 10, prefix 4, no selection gives offset 6, length 4.
					res.add(new TemplatePredictionProposal(proposal, prefixLength, documentOffset, replacementLength,
							viewer));
				} else if (proposal.isValue()) {
					res.add(new ValuePredictionProposal(proposal, documentOffset - prefixLength, replacementLength
							+ prefixLength, viewer));
				} else {
					res.add(new PredictionProposal(proposal, documentOffset - prefixLength, replacementLength
							+ prefixLength, viewer));
				}
			}
			filter.clear();
		} else {
			// With a prefix but no match the list stays empty; only an empty prefix shows every
			// prediction.
			if (prefixLength == 0) {
				res.ensureCapacity(predictions.size());
				for (Iterator<?> i = predictions.iterator(); i.hasNext();) {
					IlrParserPrediction proposal = (IlrParserPrediction) i.next();
					if (proposal.isTemplateModeEnabled()) {
						res.add(new TemplatePredictionProposal(proposal, 0, documentOffset, replacementLength, viewer));
					} else if (proposal.isValue()) {
						final String valueEditor = (String) proposal.getProperty("valueEditor");
						final ValuePredictionProposal valueProposal;
						if (valueEditor != null) {
							valueProposal = new ValuePredictionProposal(proposal, documentOffset, replacementLength, viewer);
							valueProposal.editWithValueEditor(
									viewer,
									valueEditorWrapper,
									getValueEditor(
											valueEditor,
											(IlrValueDescriptor) proposal
													.getProperty("valueDescriptor")));
						} else {
							valueProposal = new ValuePredictionProposal(proposal, documentOffset, replacementLength, viewer);
						}
						res.add(valueProposal);
					} else {
						// A structure or sentence proposal, when an editor is found, is added
						// inside computeStructureProposal; the plain proposal is added only when
						// none was found.
						boolean hasStructureEditor = computeStructureProposal(viewer, proposal, documentOffset,
								replacementLength, res) != null;

						if (!hasStructureEditor) {
							res.add(new PredictionProposal(proposal, documentOffset, replacementLength, viewer));
						}
					}
				}
			}
		}
	}

	/**
	 * Computes structure proposal.
	 * 
	 * @param proposal
	 *            - the parser prediction
	 * @return the structure proposal added to <code>res</code>, or
	 *         <code>null</code> if no structure or sentence editor applies
	 */
	private StructurePredictionProposal computeStructureProposal(
			IntelliTextSourceViewer viewer, IlrParserPrediction proposal,
			int documentOffset, int replacementLength,
			ArrayList<ICompletionProposal> res) {
		Object editor = null;
		// Sentence predictions look up a sentence editor, other predictions a structure editor;
		// either way both the editor key and its inputs must be present.
		if (proposal.isSentence()) {
			String sentenceEditorKey = (String) proposal.getProperty("sentenceEditor");

			if (sentenceEditorKey != null) {
				editor = getSentenceEditor(
						sentenceEditorKey,
						(String) proposal.getProperty(IlrBRLParsingGenerator.NODE_TYPE),
						(IlrSentence) proposal.getProperty(IlrBRLParsingGenerator.SENTENCE));
			}
		} else {
			IlrBRLGrammar.Node grmNode = (IlrBRLGrammar.Node) proposal.getProperty(IlrBRLParsingGenerator.GRAMMAR_NODE);
			if (grmNode != null) {
				String structureEditorKey = (String) proposal.getProperty("structureEditor");

				if (structureEditorKey != null) {
					editor = getStructureEditor(structureEditorKey, grmNode.getType());
				}
			}
		}

		if (editor != null) {
			final StructurePredictionProposal structureProposal = new StructurePredictionProposal(proposal,
					documentOffset, replacementLength, viewer);
			structureProposal.editWithStructureEditor(viewer, structureEditorWrapper, (IlrStructureEditor) editor);
			res.add(structureProposal);

			return structureProposal;
		}

		return null;
	}

	/**
	 * Hook method to extend the computation (custom specific code should override
	 * this method)
	 * 
	 * The implementation of this method is empty by default
	 * 
	 * @param viewer
	 *            The intelli text source viewer
	 * @param documentOffset
	 *            The viewer selection starting offset
	 * @param res
	 *            The post-computed list of completion proposals
	 */
	protected void postComputeCompletionProposals(IntelliTextSourceViewer viewer,
			int documentOffset, ArrayList<ICompletionProposal> res) {
		return;
	}

	/**
	 * Access to a value editor depending on the required configuration.
	 * 
	 * @param key
	 *            The key symbolic name of the value editor factory to return
	 * @param valueDescriptor
	 *            - the value descriptor to editable instance
	 * @return A value editor that can edit the specified value descriptor instance
	 * @see IlrValueEditorFactory
	 * @see IlrValueEditor
	 * @see IlrValueDescriptor
	 */
	protected IlrValueEditor getValueEditor(String key, IlrValueDescriptor valueDescriptor) {
		return IlrValueEditorFactory.findValueEditor(key, valueDescriptor, classLoader,
				IlrValueEditorFactory.UIPlatform.SWT);
	}

	/**
	 * Access to a structure editor depending on the required configuration.
	 * 
	 * @param key
	 *            The key symbolic name of the structure editor factory to return
	 * @param nodeType
	 *            - the grammar node type to editable instance
	 * @return A structure editor that can edit the specified grammar node instance
	 * @see IlrStructureEditorFactory
	 * @see IlrStructureEditor
	 */
	protected IlrStructureEditor getStructureEditor(String key, String nodeType) {
		return IlrStructureEditorFactory.findStructureEditor(key, nodeType, classLoader);
	}

	/**
	 * Access to a sentence editor depending on the required configuration.
	 * 
	 * @param key
	 *            The key symbolic name of the structure editor factory to return
	 * @param nodeType
	 *            - the grammar node type to editable instance
	 * @return A sentence editor that can edit the specified sentence instance
	 * @see IlrStructureEditorFactory
	 * @see IlrSentenceEditor
	 * @see IlrSentence
	 */
	protected IlrSentenceEditor getSentenceEditor(String key, String nodeType, IlrSentence sentence) {
		return IlrStructureEditorFactory.findSentenceEditor(key, nodeType, sentence, classLoader);
	}

	/**
	 * For compliance with IContentAssistProcessor
	 * 
	 * @param viewer
	 *            The text viewer
	 * @param documentOffset
	 *            An offset within the document for which context information should
	 *            be computed
	 * @return Always <code>null</code>: no context information is available
	 * @see org.eclipse.jface.text.contentassist.IContextInformation
	 */
	public IContextInformation[] computeContextInformation(
			ITextViewer viewer, int documentOffset) {
		return null;
	}

	/** The automatic character activation */
	private static final char[] AUTO_ACTIVATION_CHARACTERS = { ' ' };

	/**
	 * Automatically activates the completion proposal when a space is hit
	 * 
	 * @return An array of characters that trigger auto activation. When activated,
	 *         a completion proposal computation is started.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		// Typing a space opens content assist only while the document is editable.
		return editable ? AUTO_ACTIVATION_CHARACTERS : null;
	}

	/**
	 * For compliance with IContentAssistProcessor
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/**
	 * Computes error messages
	 * 
	 * @return Returns errors to display in case completion proposals cannot be
	 *         computed
	 */
	public String getErrorMessage() {
		return null;
	}

	/**
	 * Returns all predictions
	 * 
	 * @return the predictions of this processor
	 */
	public IlrBRLPredictions getPredictions() {
		return predictions;
	}

	/**
	 * For compliance with IContentAssistProcessor
	 * 
	 * @return Always <code>null</code>
	 * @see org.eclipse.jface.text.contentassist.IContextInformationValidator
	 */
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/**
	 * Retrieves image for a complition prediction, if any or <code>null</code>.
	 * 
	 * @param prediction
	 *            the complition prediction node.
	 * @param vocabulary
	 *            used for retrieving appropriate images.
	 * @param environment
	 *            intellitext environment.
	 * @return an image for the complition prediction, if any or <code>null</code>.
	 */
	public static Image getIconFor(IlrParserPrediction prediction, IlrVocabulary vocabulary,
			IntelliTextEnvironment environment) {
		return getIconFor(prediction, vocabulary, environment, true);
	}

	/**
	 * Retrieves image for a complition prediction, if any or <code>null</code>.
	 * 
	 * @param prediction
	 *            the complition prediction node.
	 * @param vocabulary
	 *            used for retrieving appropriate images.
	 * @param environment
	 *            intellitext environment.
	 * @param useDefaultImage
	 *            when no image is available, default generic image is returned if
	 *            <code>true</code> or <code>null</code> if <code>false</code>
	 * @return an image for the complition prediction, if any or <code>null</code>.
	 */
	public static Image getIconFor(IlrParserPrediction prediction, IlrVocabulary vocabulary,
			IntelliTextEnvironment environment, boolean useDefaultImage) {
		Image res;
		// Prediction type codes map to icons; any unlisted code yields null whatever
		// useDefaultImage says.
		switch (prediction.getType()) {
		case 8: {
			res = prediction.isMerged() ? // if the proposal is a merged node, we display a generic sentence icon
					VocabularyUIImages.getSentenceImage() : VocabularyUIImages.getSentenceImage((IlrSentence) prediction
							.getProperty(IlrBRLParsingGenerator.SENTENCE), vocabulary, environment, useDefaultImage);
		}
			break;
		case 16: {
			IlrBRLGrammarContext context = (IlrBRLGrammarContext) prediction.getProperty(IlrBRLParsingGenerator.CONTEXT);
			res = context != null ? VocabularyUIImages.getTargetImage(context.getConcept(), vocabulary,
					environment, useDefaultImage) : VocabularyUIImages.getConceptImage();
		}
			break;
		case 2: {
			final IlrConceptInstance domainValue = (IlrConceptInstance) prediction
					.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE);
			res = domainValue != null ? VocabularyUIImages.getDomainValueImage(domainValue, vocabulary, environment, useDefaultImage)
					: VocabularyUIImages.getValueImage((IlrConcept) prediction
							.getProperty(IlrBRLParsingGenerator.TARGET), vocabulary, environment, useDefaultImage);
		}
			break;
		case 4: {
			res = VocabularyUIImages.getVariableImage((IlrBRLVariable) prediction
					.getProperty(IlrBRLParsingGenerator.VARIABLE), vocabulary, environment, useDefaultImage);
		}
			break;
		case 1: {
			Object textPlaceHolderValue = prediction.getProperty(IlrBRLParsingGenerator.PLACE_HOLDER);
			// Compared by identity with Boolean.TRUE, so only that exact instance counts as a
			// placeholder.
			res = textPlaceHolderValue == Boolean.TRUE ? VocabularyUIImages.getPlaceHolderImage() : VocabularyUIImages
					.getTextImage();
		}
			break;
		default:
			res = null;
		}
		return res;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
