/*
 * Colours an IIntelliTextDocument from its syntax tree and comments. One DamageRepairer serves as
 * both damager and repairer and treats the whole document as a single partition. Each new
 * modification stamp damages everything and drops the cached tree. Repair colours directly only
 * when the cached tree is still the document's current tree; otherwise it schedules the Updater
 * job. That job parses in the background, caches the tree and, on the UI thread, rebuilds the full
 * presentation, which then finds the cached tree. The repairer also installs key handling that
 * jumps between placeholders and opens content assist on one.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.StyleManager.Style;
import com.ibm.bdsl.viewer.document.IIntelliTextDocument;

import ilog.rules.brl.parsing.IlrBRLParsingSemanticContext;
import ilog.rules.brl.parsing.IlrBRLParsingSemanticContext.Decorator;
import ilog.rules.brl.parsing.scanner.IlrComment;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.semantic.IlrBRLSemanticContext.Position;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree.Iterator;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree.Node;
import ilog.rules.brl.ui.text.editor.ValueEditorInfos;

import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ContentAssistantFacade;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension4;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;

/**
 * 
 * Presentation is built from the syntax tree. Whenever a current parse tree is available it is used;
 * otherwise the document is parsed in a background job and the presentation is repaired afterwards.
 */
@SuppressWarnings("restriction")
public class IntelliTextPresentationReconciler extends PresentationReconciler {

	/**
	 * The same object is registered for damage and repair so both share the cached tree and damage
	 * stamp; isFrozen decides per node whether decorator text uses the frozen style.
	 */
	public IntelliTextPresentationReconciler(ISourceViewer sourceViewer, Predicate<Node> isFrozen) {
		DamageRepairer damageRepairer = new DamageRepairer(sourceViewer, isFrozen);
		setDamager(damageRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		setRepairer(damageRepairer, IDocument.DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Builds a presentation for the region through the inherited reconciler logic, which calls
	 * back into the DamageRepairer below; the Updater uses it once a parse has finished.
	 */
	private TextPresentation repairOnly(IRegion damage, IDocument document) {
		return super.createPresentation(damage, document);
	}

	private class DamageRepairer implements IPresentationDamager, IPresentationRepairer {

		private final ISourceViewer sourceViewer;
		private Predicate<Node> isFrozen;
		private final Job updater = new Updater();
		private final PlaceHolderKeys placeHolderKeys = new PlaceHolderKeys();
		private IIntelliTextDocument document;
		/**
		 * Modification stamp of the last damaging event; -1 means no edit has arrived since the
		 * last parse or setDocument.
		 */
		private long tsDamaged;
		/**
		 * Tree from the last finished parse, compared by identity with the document's current tree
		 * to decide whether it can still be used.
		 */
		private IlrSyntaxTree lastParsedSyntaxTree;

		DamageRepairer(ISourceViewer sourceViewer, Predicate<Node> isFrozen) { 

			this.sourceViewer = sourceViewer;
			this.isFrozen = isFrozen;

			placeHolderKeys.install(this.sourceViewer);
		}

		private StyleRange toStyleRange(int offset, int length, Style style) {
			StyleRange range = new StyleRange(offset, length, style.foreground, style.background, style.fontStyle);
			range.underline = style.underline;
			return range;
		}

		/**
		 * The document is handled as one partition starting at 0, so any other offset means a
		 * partitioning this class does not support.
		 */
		private void assertFullPartition(ITypedRegion damage) {
			if (damage.getOffset() != 0) {
				throw new IllegalStateException("full partition expected");  	// NON-NLS-1$
			}
		}

		// ==== create presentation
		@Override
		public void createPresentation(TextPresentation presentation, ITypedRegion damage) {
			assertFullPartition(damage);

			// Otherwise the presentation is left unfilled for now and the colouring arrives when
			// the Updater's repaint calls back in with a matching tree.
			if (lastParsedSyntaxTree != null && lastParsedSyntaxTree == document.getSyntaxTree()) {
				updatePresentation(presentation, document.getSyntaxTree());
			} else {
				// After an edit, the parse waits the document's parsing delay so fast typing does
				// not parse on every keystroke; after setDocument or a finished parse, the stamp
				// is -1 and the parse is scheduled at once.
				if (tsDamaged != -1l) {
					// document was already modified
					updater.schedule(document.getParsingDelay());
				} else {
					// trigger update immediately
					updater.schedule();
				}
			}
		}

		// ==== set document
		@Override
		public void setDocument(IDocument document) {
			// A null document keeps the previous reference but still clears the cached tree and
			// damage stamp.
			if (document != null)
				this.document = (IIntelliTextDocument)document;
			lastParsedSyntaxTree = null;
			tsDamaged = -1l;
		}

		// ==== document changed: the whole partition is damaged once per modification
		// stamp, and the cached syntax tree is dropped.
		@Override
		public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged) {
			assertFullPartition(partition);
			// A second event with an already seen stamp damages nothing, so one modification
			// triggers one full repair.
			if (event.fModificationStamp != tsDamaged) {
				// A parse still running would produce a tree for outdated text, so it is cancelled
				// before the stamp and cache are reset.
				updater.cancel(); // interrupt a running parser
				tsDamaged = event.fModificationStamp; // store global timestamp
				lastParsedSyntaxTree = null;
				return partition; // everything is damaged
			}
			// Offset -1 with length 0 stands for an empty damage region.
			ITypedRegion nothing = new TypedRegion(-1, 0, IDocument.DEFAULT_CONTENT_TYPE);
			return nothing;
		}

		// ==== updater, running threaded and delayed
		class Updater extends Job {
			Updater() {
				super("IntelliText Updater"); // NON-NLS-1$
				super.setSystem(true);
				super.setUser(true);
			}
			@Override
			public IStatus run(IProgressMonitor monitor) {


				// The cancel check runs before and after the parse, so a parse overtaken by an
				// edit never replaces the cache or triggers a repaint.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				// create parse tree
				IlrSyntaxTree syntaxTree = null;
				try {
					
					// A parse failure is printed and leaves syntaxTree null.
					syntaxTree = document.parse();

				} catch (Throwable ignore) {
					ignore.printStackTrace();
				}

				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;

				// Resetting the stamp to -1 makes any later reschedule run immediately instead of
				// after the parsing delay.
				lastParsedSyntaxTree = syntaxTree;
				tsDamaged = -1l;

				// request repairing of the whole document
				StyledText styledText = sourceViewer.getTextWidget();
				if (styledText != null && !styledText.isDisposed()) {
					final ITypedRegion all = new TypedRegion(0, document.get().length(), IDocument.DEFAULT_CONTENT_TYPE);
					// syncExec blocks the job thread until the UI thread has rebuilt and applied
					// the presentation; the rebuild calls createPresentation, which now sees the
					// freshly cached tree.
					styledText.getDisplay().syncExec(
							() -> {
								TextPresentation presentation = repairOnly(all, document);
								sourceViewer.changeTextPresentation(presentation, false);
							});
				}

				return Status.OK_STATUS;
			}
		}


		// ==== repair with model knowledge
		private void updatePresentation(TextPresentation presentation, IlrSyntaxTree tree) {
			// Every node is styled first and comment ranges are merged afterwards, so the comment
			// style is applied last where the ranges overlap.
			for (IlrSyntaxTree.Iterator i = new IlrSyntaxTree.Iterator(tree); i.hasNext();) {
				updatePresentation(presentation, i.nextNode());
			}
			Iterable<IlrComment> comments = IlrBRLParsingSemanticContext.getComments(tree);
			StyleManager styleManager = document.getStyleManager();
			for (IlrComment c : comments) {
				presentation.mergeStyleRange(toStyleRange(c.getOffset(), c.getLength(), styleManager.getCommentStyle()));
			}
		}

		/**
		 * Placeholder style needs a known position; decorator and value-editor styles also need
		 * the node not to come from error recovery, and a value-editor range needs an offset other
		 * than -1 and a non-zero length.
		 */
		private void updatePresentation(TextPresentation presentation, Node node) {
			StyleManager styleManager = document.getStyleManager();
			if(node.isPlaceHolder()) {
				Position pos = IlrBRLSemanticContext.getPosition(node);
				if(pos != null && !node.isErrorRecovery()) {
					presentation.mergeStyleRange(toStyleRange(pos.getOffset(), pos.getLength(), styleManager.getPlaceHolderStyle()));
				}
			}
			if(!node.isErrorRecovery()) {
				Decorator decorator = IlrBRLParsingSemanticContext.getDecorator(node);
				if(decorator != null)
					updatePresentation(presentation, decorator, isFrozen.test(node));
				if(ValueEditorInfos.hasValueEditorOrStructureEditor(node)) {  
					final int offset = node.getOffset();
					final int length = node.getLength();
					if(offset != -1 && length != 0) {
						presentation.mergeStyleRange(toStyleRange(offset, length, styleManager.getValueEditorStyle()));
					}
				}
			}
		}

		/**
		 * The parent decorator is applied first, so a child's style is merged over it; the frozen
		 * style replaces any named style, and with no name and no freeze nothing is merged.
		 */
		private void updatePresentation(final TextPresentation presentation, Decorator decorator, boolean frozen) {
			
			Decorator parent = decorator.getDecorator();
			if(parent != null) {
				updatePresentation(presentation, parent, frozen);
			}
			final String styleName = decorator.getStyle();
			Style s = null;
			if (styleName != null || frozen) {
				StyleManager styleManager = document.getStyleManager();
				if (frozen) {
					s = styleManager.getFrozenStyle();
				} else {
					s = styleManager.getStyle(styleName);
				}
			}
			final Style useStyle = s;
			if (useStyle != null) {
				decorator.visit(new Decorator.Visitor() {
					@Override
					public void visit(Position pos) {
						presentation.mergeStyleRange(toStyleRange(pos.getOffset(), pos.getLength(), useStyle));
					}
				});
			}
		}

		private class PlaceHolderKeys implements VerifyKeyListener {

			/**
			 * The modifier mask must match exactly, so pressing extra modifiers does not trigger
			 * the placeholder keys; on macOS the combination is Ctrl+Shift, elsewhere Alt+Shift.
			 */
			private final int stateMask = Platform.getOS().equals("macosx") ? SWT.CTRL | SWT.SHIFT : SWT.ALT | SWT.SHIFT;  	// NON-NLS-1$
			private ICompletionListener predictionListener;
			private boolean predictionsActive = false;

			void install(ISourceViewer viewer) {
				if (viewer == null) 
					return;
				StyledText styledText = viewer.getTextWidget();
				if (styledText != null && !styledText.isDisposed())
					styledText.addVerifyKeyListener(this);
			}

			/**
			 * Registers the completion listener on first use and then reports whether a content
			 * assist session is open; the viewer must implement ISourceViewerExtension4 for the
			 * cast.
			 */
			private boolean isPredictionActive() {
				// listen to prediction session on content assist end/start
				ContentAssistantFacade contentAssistant = ((ISourceViewerExtension4)sourceViewer).getContentAssistantFacade();
				if (contentAssistant != null && predictionListener == null) {
					predictionListener = new ICompletionListener() {
						public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
							//nothing
						}
						public void assistSessionStarted(ContentAssistEvent event) {
							predictionsActive = true;
						}
						public void assistSessionEnded(ContentAssistEvent event) {
							predictionsActive = false;
						}
					};
					contentAssistant.addCompletionListener(predictionListener);
				}
				return predictionsActive;
			}

			@Override
			public void verifyKey(VerifyEvent event) {
				// Keys already vetoed by another listener are left alone.
				if(!event.doit) return;
				
				if (event.stateMask == stateMask) {
					if (event.keyCode == SWT.ARROW_RIGHT) {
						boolean didit = moveToPlaceHolder(true);
						// The key is consumed only when a placeholder was selected, so otherwise
						// the arrow key keeps its normal effect.
						event.doit = !didit;
					} else if (event.keyCode == SWT.ARROW_LEFT) {
						boolean didit = moveToPlaceHolder(false);
						event.doit = !didit;
					} else if (event.keyCode == SWT.ARROW_DOWN) {
						boolean didit = predictAtPlaceHolder();
						event.doit = !didit;
					}
				}
			}

			private boolean moveToPlaceHolder(boolean forward) {
				// While content assist is open, the key is consumed but the selection does not
				// move.
				if (isPredictionActive()) {
					// do not select while predicting/selection something
					return true;
				}
				StyledText styledText = sourceViewer.getTextWidget();

				int offset = styledText.getCaretOffset();

				Iterator iter = document.getSyntaxTree().iterator();

				// Forward picks the first placeholder ending after the caret; backward keeps the
				// last placeholder ending before it. With the caret at 20 and placeholders
				// spanning 5 to 10, 18 to 25 and 30 to 35, forward selects 18 to 25 because it
				// ends at 25, and backward selects 5 to 10 and stops at 18 to 25 because 25 is not
				// below 20.
				Position found = forward ? 

						findFirstPosition(iter, node -> {
							Position position = IlrBRLSemanticContext.getPosition(node); 
							return position.getOffset() + position.getLength() > offset;	// skip if smaller than caret offset
						}
								)
						:
							findLastPosition(iter, node -> {
								Position position = IlrBRLSemanticContext.getPosition(node); 
								return position.getOffset() + position.getLength() < offset;	// skip if larger than caret offset
							}
									);

				if (found != null) {
					styledText.setSelectionRange(found.getOffset(), found.getLength());
					sourceViewer.revealRange(found.getOffset(), found.getLength());
				}

				if (found != null)
					return true;
				else
					return false;
			}

			/**
			 * Non-placeholder nodes are skipped, and the search stops at the first placeholder
			 * that passes.
			 */
			private Position findFirstPosition(Iterator iter, Predicate<Node> pred) {
				Position result = null;
				Node next = null;
				while((next = iter.nextNode()) != null) {
					if(!next.isPlaceHolder()) continue;
					Position position = IlrBRLSemanticContext.getPosition(next);
					if(pred.test(next)) {
						result = position;
						break;
					}
				}
				return result;
			}
			
			/**
			 * The result is updated while placeholders pass, and the search stops at the first
			 * placeholder that fails.
			 */
			private Position findLastPosition(Iterator iter, Predicate<Node> pred) {
				Position result = null;
				Node next = null;
				while((next = iter.nextNode()) != null) {
					if(!next.isPlaceHolder()) continue;
					Position position = IlrBRLSemanticContext.getPosition(next);
					if(pred.test(next)) {
						result = position;
					} else {
						break;
					}
				}
				return result;
			}

			private boolean predictAtPlaceHolder() {
				if (isPredictionActive()) {
					// do not select while predicting/selection something
					return true;
				}
				StyledText styledText = sourceViewer.getTextWidget();

				int offset = styledText.getCaretOffset();

				final Node node = document.findNode(offset);
				if (node.isPlaceHolder()) {
					// Content assist is started after the key event has been handled; the
					// prediction is prepared for this node just before the proposals and disposed
					// right after.
					styledText.getDisplay().asyncExec(new Runnable() {
						public void run() {
							ITextOperationTarget operationTarget = (ITextOperationTarget)sourceViewer;
							if (operationTarget.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS)) {
								document.preparePrediction(node, true, false);
								operationTarget.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
								document.disposePrediction();
							}
						}
					});
					return true;
				}
				return false;
			}

		}
	}
}
