/*
 * Adds hyperlink behaviour to a viewer whose document is an IIntelliTextDocument. A
 * SyntaxNodeDetector maps the hovered offset to a syntax tree node and lets a subclass wrap it in
 * a HyperlinkBase, whose region is the node's concrete position. Presenter then styles the shown
 * link by its type label, using placeholder or value-editor styles from the document's
 * StyleManager. When the link is hidden, Presenter puts back the widget style ranges it saved
 * before styling.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.StyleManager.Style;
import com.ibm.bdsl.viewer.document.IIntelliTextDocument;

import ilog.rules.brl.semantic.IlrBRLSemanticContext.Position;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree.Node;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.hyperlink.DefaultHyperlinkPresenter;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetectorExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

public class Hyperlinks {

	/**
	 * Type labels given to HyperlinkBase; Presenter compares the first link's label with
	 * PLACEHOLDER and VALUEEDITOR to pick its styling, and any other label gets no extra style.
	 */
	public static final String VALUEEDITOR = "valueeditor"; 	// NON-NLS-1$
	public static final String PLACEHOLDER = "placeholder"; 	// NON-NLS-1$
	public static final String VOCELEMENT = "voc-element";		// NON-NLS-1$
	
	/**
	 * The cast is unchecked, so a viewer holding any other document type fails here with a
	 * ClassCastException; a viewer without a document yields null.
	 */
	static IIntelliTextDocument getIntelliTextDocument(ITextViewer textViewer) {
		return (IIntelliTextDocument)textViewer.getDocument();
	}
	
	public static abstract class SyntaxNodeDetector implements IHyperlinkDetector, IHyperlinkDetectorExtension2 {
		
		/**
		 * Yields null when the viewer has no document, which makes detectHyperlinks report
		 * nothing.
		 */
		protected Node findNode(int offset, ITextViewer textViewer) {
			IIntelliTextDocument doc = getIntelliTextDocument(textViewer); 
			return doc != null ? doc.findNode(offset) : null;
		}
		
		protected abstract HyperlinkBase detectHyperlinkFor(Node node, ITextViewer textViewer);
			
		/**
		 * Only the region's offset is used, never its length; the result is either one hyperlink
		 * or null, never an empty array, and null also covers a subclass declining the node.
		 */
		final public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
			Node node = findNode(region.getOffset(), textViewer);
			if(node != null) {
				HyperlinkBase detected = detectHyperlinkFor(node, textViewer);
				return detected != null ? new IHyperlink[]{detected} : null;
			}
			return null;
		}
	}
	
	
	public static class HyperlinkBase implements IHyperlink {
		
		private final String type;
	
		/**
		 * The region is taken once from the node's concrete position, so later changes to the node
		 * do not move an existing link.
		 */
		public HyperlinkBase(String type, Node node) {
			this.type = type;
			Position pos = node.getConcretePosition();
			region = new Region(pos.getOffset(), pos.getLength());
		}
	
		private final IRegion region;
		public IRegion getHyperlinkRegion() {
			return region;
		}
	
		/**
		 * No hover text is supplied; the type label and region are all that Presenter reads.
		 */
		public String getHyperlinkText() {
			return null;
		}
	
		public String getTypeLabel() {
			return type;
		}
	
		public void open() {
			//nothing special
		}
	}
	
	
	private static StyleManager getStyleManager(ISourceViewer sourceViewer) {
		IIntelliTextDocument doc = getIntelliTextDocument(sourceViewer);
		return doc.getStyleManager();
	}

	/**
	 * Copies only font style and colours, so underline and border settings already on the range
	 * survive.
	 */
	private static void mergeStyle(Style style, StyleRange range) {
		range.fontStyle  = style.fontStyle;
		range.foreground = style.foreground;
		range.background = style.background;
	}

	public static class Presenter extends DefaultHyperlinkPresenter {

		private final ISourceViewer sourceViewer;

		protected void mergePlaceHolderStyle(StyleRange range) {
			Style style = getStyleManager(sourceViewer).getPlaceHolderStyle();
			mergeStyle(style, range);
		}

		protected void mergeValueEditorStyle(StyleRange range) {
			Style style = getStyleManager(sourceViewer).getValueEditorStyle();
			mergeStyle(style, range);
		}

		protected Presenter(ISourceViewer sourceViewer) {
			super(null);
			this.sourceViewer = sourceViewer;
		}

		/**
		 * These three describe the link currently shown; a null region means none is shown and
		 * switches applyTextPresentation to its restore branch.
		 */
		private boolean isPlaceholder = false;
		private boolean isValueEditor = false;
		private IRegion region;
		
		/**
		 * Widget style ranges saved before the first styling of a link, and the range they came
		 * from, so hiding the link can put the original look back.
		 */
		private StyleRange[] restore;
		private IRegion restoreRegion;

		@Override
		public void showHyperlinks(IHyperlink[] hyperlinks) {
			// Only the first hyperlink decides the styling, so the array must not be empty.
			isPlaceholder = Hyperlinks.PLACEHOLDER.equals(hyperlinks[0].getTypeLabel());
			isValueEditor = Hyperlinks.VALUEEDITOR.equals(hyperlinks[0].getTypeLabel());
			region = hyperlinks[0].getHyperlinkRegion();
			super.showHyperlinks(hyperlinks);
		}

		@Override
		public void hideHyperlinks() {
			// Clearing the region before the base class hides the link makes the following
			// presentation pass restore the saved ranges.
			region = null;
			super.hideHyperlinks();
		}

		@Override
		public void applyTextPresentation(TextPresentation textPresentation) {
			if (region != null) {
				// The snapshot is taken only while nothing is saved, so repeated passes over the
				// same link keep the original styles rather than already styled ones; for a link
				// at offset 10 with length 5, the ranges covering 10 to 14 are saved.
				if (restore == null) {
					if ((sourceViewer != null) && (sourceViewer.getTextWidget() != null)) {
						restore = sourceViewer.getTextWidget().getStyleRanges(region.getOffset(), region.getLength(), true);
						restoreRegion = region;
					}
				}

				// Placeholders get a solid border in their foreground colour plus a link
				// underline; value editors get only the underline.
				if (isPlaceholder) {
					StyleRange range = new StyleRange(region.getOffset(), region.getLength(), null, null);
					mergePlaceHolderStyle(range);
					range.borderStyle = SWT.BORDER_SOLID;
					range.borderColor = range.foreground;
					range.underline = true;
					range.underlineStyle = SWT.UNDERLINE_LINK;
					textPresentation.mergeStyleRange(range);
				} else if (isValueEditor) {
					StyleRange range = new StyleRange(region.getOffset(), region.getLength(), null, null);
					mergeValueEditorStyle(range);
					range.underline = true;
					range.underlineStyle = SWT.UNDERLINE_LINK;
					textPresentation.mergeStyleRange(range);
				}
			} else if (restore != null) {
				// The saved ranges go both into the presentation and straight into the widget,
				// then the snapshot is dropped so the next link captures its own.
				textPresentation.replaceStyleRanges(restore);
				if ((sourceViewer != null) && (sourceViewer.getTextWidget() != null)) {
					sourceViewer.getTextWidget().setStyleRanges(restoreRegion.getOffset(), restoreRegion.getLength(), null, restore);
				}
				restore = null;
				restoreRegion = null;
			}

			// The base presenter runs on every pass, whether a link was styled, restored or
			// neither.
			super.applyTextPresentation(textPresentation);

		}

		
	}
	
}
