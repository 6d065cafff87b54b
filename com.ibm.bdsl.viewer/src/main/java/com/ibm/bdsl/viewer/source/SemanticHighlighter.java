/*
 * Keeps a set of styled and clickable ("sensitive") document regions for a source viewer, paints
 * them in its StyledText, and keeps the regions in step with edits. A styling pass runs
 * startStyling, then addStyledRegion for each wanted region, then stopStyling, which drops every
 * region not re-added in between. A document position updater shifts regions that follow an edit
 * and drops those it touches, and textChanged re-applies styles near the change later on the UI
 * thread. Mouse moves over a placeholder mark it active with a hand cursor, and a left-button
 * release runs its handler. Selection and text verification widen any range that cuts into a
 * placeholder to the whole placeholder, and Ctrl+Alt+arrows jump between placeholders.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.ColorProvider;
import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Semantic highlighter.
 */
public class SemanticHighlighter implements PaintListener, SelectionListener, TraverseListener, VerifyListener, VerifyKeyListener, MouseListener, MouseMoveListener, FocusListener, ITextListener
{
	/**
	 * Orders regions by start offset alone, so a TreeMap built with it holds at most one region
	 * per offset: (5,3) and (5,7) count as the same key.
	 */
	private static class RegionComparator implements Comparator<IRegion>
	{
		public int compare(IRegion lhs, IRegion rhs)
		{
			return lhs.getOffset() - rhs.getOffset();
		}
	}

	/**
	 * Draws the decoration of a clickable region inside the box (x1,y1)-(x2,y2), with active true
	 * while the mouse hovers it, and runs the region's action when it is clicked.
	 */
	public static interface SensitiveHandler
	{
		void paint(GC gc, int x1, int y1, int x2, int y2, boolean active);
		void actionPerformed(IRegion region);
	}

	/**
	 * Each method returns true to consume the event, which skips later interactors and the
	 * highlighter's own handling of it.
	 */
	public static interface MouseInteractor
	{
		boolean mouseDown(MouseEvent e);
		boolean mouseUp(MouseEvent e);
		boolean mouseMove(MouseEvent e);
	}

	/**
	 * One handler serves every placeholder, and its viewer is set by install and cleared by
	 * uninstall. It draws an underline normally and a full rectangle while hovered.
	 */
	public static class PlaceHolderHandler implements SensitiveHandler
	{
		private IntelliTextSourceViewer viewer;

		public void paint (GC gc, int x1, int y1, int x2, int y2, boolean active)
		{
			if (active)
			{
				gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
			}
			else
			{
				// Places the line on the last pixel row of the text line: with y1 = 40 and a line
				// height of 16, y = 55.
				int y = y1 + viewer.getTextWidget().getLineHeight() - 1;
				gc.drawLine(x1, y, x2, y);
			}
		}

		/**
		 * The placeholder node must exist at the region start, or nothing happens. The region is
		 * selected from its end backwards, then the prediction is prepared for that node, content
		 * assist runs, and the prediction is disposed, in that order.
		 */
		public void actionPerformed(IRegion region)
		{
			AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) viewer.getDocument();
			IlrSyntaxTree.Node node = document.getPlaceHolder(region.getOffset());
			if (node != null)
			{
				viewer.setSelectedRange(region.getOffset() + region.getLength(), -region.getLength());
				ITextOperationTarget text = viewer;
				if (text.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS))
				{
					document.preparePrediction(node, true, viewer.isUsingCompletionPresenter());
					text.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);       
					document.disposePrediction();
				}
			}
		}
	}

	/**
	 * Shared by every sensitive region; isCompatibleWith compares handlers by identity, so reusing
	 * this one instance keeps regions from being needlessly restyled.
	 */
	private final PlaceHolderHandler placeHolderHandler = new PlaceHolderHandler();

	/**
	 * A mutable region that is also the TreeMap key for itself. The position updater changes its
	 * offset in place. Every region after an edit moves by the same delta, and regions before it
	 * stay put, so the key order is kept.
	 */
	private static class Region implements IRegion, SensitiveHandler
	{
		protected int offset;
		protected int length;
		private SensitiveHandler handler;
		private StyleManager.Style style;

		public Region(int offset, int length)
		{
			this.offset = offset;
			this.length = length;
		}

		public Region(IRegion region)
		{
			this.offset = region.getOffset();
			this.length = region.getLength();
		}

		public final int getOffset()
		{
			return offset;
		}

		public final void setOffset(int offset)
		{
			this.offset = offset;
		}

		public final int getLength()
		{
			return length;
		}

		public final void setLength(int length)
		{
			this.length = length;
		}

		/**
		 * A Region equals any IRegion with the same offset and length, whatever its class.
		 */
		public boolean equals(Object rhs)
		{
			if (rhs instanceof IRegion && equals((IRegion) rhs))
				return true;
			return false;
		}

		public boolean equals(IRegion rhs)
		{
			if (this != rhs && (offset != rhs.getOffset() || length != rhs.getLength()))
				return false;
			return true;
		}

		public boolean isSensitive()
		{
			if (handler != null)
				return true;
			return false;
		}

		public void setSensitive(SensitiveHandler handler)
		{
			this.handler = handler;
		}

		public void paint(GC gc, int x1, int y1, int x2, int y2, boolean active)
		{
			handler.paint(gc, x1, y1, x2, y2, active);
		}

		public void actionPerformed(IRegion region)
		{
			if (handler != null)
			{
				handler.actionPerformed(region);
			}
		}

		/**
		 * True when the region needs custom drawing in paintControl beyond a StyleRange: a
		 * placeholder decoration or a style image. Such regions must be explicitly redrawn when
		 * they change.
		 */
		public boolean mustBeRepaired()
		{
			if (isSensitive() || (style != null && style.image != null))
				return true;
			return false;
		}

		public String toString()
		{
			return new StringBuilder("(").append(offset).append(", ").append(length).append(')').toString();
		}

		/**
		 * True only when the style sets something visible: a colour, a font style, or an image.
		 */
		public boolean isStyled()
		{
			if (style != null && (style.foreground != null || style.background != null || style.fontStyle != 0 || style.image != null))
				return true;
			return false;
		}

		public StyleManager.Style getStyle()
		{
			return style;
		}

		public void setStyle(StyleManager.Style style)
		{
			this.style = style;
		}

		/**
		 * Handlers are compared by identity. Styles match when both are null, the same object, or
		 * equal.
		 */
		public boolean isCompatibleWith(StyleManager.Style style, SensitiveHandler handler)
		{
			if (this.handler == handler && (this.style == style || (this.style != null && style != null && this.style.equals(style))))
				return true;
			return false;
		}
	}

	public static final Comparator<IRegion> REGION_COMPARATOR = new RegionComparator();
	/**
	 * Colour for placeholder decorations, read once from the bundle's colour provider when the
	 * class is loaded.
	 */
	private static final Color FOREGROUND = IntelliTextBundle.getDefault().getColorProvider().getColor(ColorProvider.PLACE_HOLDER);
	private SourceViewer viewer;
	/**
	 * Maps each region to itself. Lookups by any IRegion match on start offset alone, because of
	 * the comparator.
	 */
	private TreeMap<IRegion, Region> regions;
	/**
	 * Regions still pending removal in the current styling pass. Identity keys make each entry a
	 * specific Region object.
	 */
	private IdentityHashMap<IRegion, Region> removedRegions;
	/**
	 * Scratch list reused by textChanged; it is emptied at the end of each call that fills it.
	 */
	private ArrayList<Object> toUpdate;
	/**
	 * Mirrors the semantic highlighting preference. While false, addStyledRegion records nothing.
	 */
	private boolean highlight;
	/**
	 * Hover tracking is on. It is set by the first mouseMove and cleared by deactivate.
	 */
	private boolean active;
	/**
	 * Placeholder region, in document offsets, currently drawn as hovered, or null.
	 */
	private IRegion activeRegion;
	/**
	 * Hand cursor shown over a placeholder. It is non-null only while one is hovered, which
	 * mouseUp relies on.
	 */
	private Cursor cursor;
	private int parseDelay;
	/**
	 * When true, edits that overlap a placeholder are widened to replace the whole placeholder.
	 */
	private boolean atomicPlaceHolders;
	
	// The position updater.
	private IPositionUpdater positionUpdater = new IPositionUpdater()
	{
		
		private final ArrayList<Region> toUpdate = new ArrayList<Region>();
		private final ArrayList<Region> toRemove = new ArrayList<Region>();


		// Comparisons are strict, so a region that only touches the edited range is dropped, not
		// shifted. With an insertion at 2, region (0,2) ends at 2 and is removed. Region (10,5),
		// after replacing offsets 2..5 with six characters, moves by 6 - 3 = 3 to (13,5). Regions
		// are gathered in lists first and changed after the loop, because removing from the
		// TreeMap during iteration would break the iterator.
		public void update(DocumentEvent event)
		{
			try
			{
				int start = event.getOffset(), end = start + event.getLength();
				Region region;
				for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
				{
					region = i.next();
					int regionStart = region.getOffset();
					int regionEnd = regionStart + region.getLength();
					if (regionStart > end)
					{
						// everything is shifted
						toUpdate.add(region);
					}
					else if (regionEnd < start)
					{
						// nothing is affected
					}
					else
					{
						if (regionStart <= start && regionEnd >= end)
						{
							// nothing is shifted
							// the event is contained entirely in the region
							toRemove.add(region);
						}
						else if (regionStart <= start)
						{
							// nothing is shifted
							// the end of the region was removed
							toRemove.add(region);
						}
						else if (regionEnd >= end)
						{
							// nothing is shifted
							// the beginning of the region was removed
							toRemove.add(region);
						}
						else
						{
							// beginning and end of the region were removed
							toRemove.add(region);
						}
					}
				}
				if (toRemove.size() > 0)
				{
					for (Iterator<Region> i = toRemove.iterator(); i.hasNext();)
					{
						region = i.next();
						// Only the map entry goes; the widget text for it was replaced by the edit
						// itself.
						removeRegion(region, false); // We don't need to repaint it, since the text is no longer here
					}
					toRemove.clear();
				}
				if (toUpdate.size() > 0)
				{
					String newText = event.getText();
					// A null replacement text counts as a pure deletion of length zero.
					int newLength = newText != null ? newText.length() : 0;
					int lengthDelta = newLength - event.getLength();
					for (Iterator<Region> i = toUpdate.iterator(); i.hasNext();)
					{
						region = i.next();
						region.setOffset(region.getOffset() + lengthDelta);
					}
					toUpdate.clear();
				}
			}
			catch (Exception ex)
			{
				// The exception is logged and swallowed, so a failure here does not stop the
				// document from applying the change.
				IntelliTextBundle.getDefault().log("Error in semantic higlighter", ex);
			}
		}

	};
	
	// The property changes listener.
	private final IPropertyChangeListener propertyListener = new IPropertyChangeListener() {

		// Only the cached values change. Turning highlighting off does not remove regions that
		// already exist.
		public void propertyChange(PropertyChangeEvent event)
		{
			IPreferenceStore preferenceStore = environment.getPreferenceStore();
			if (IntelliTextPreferences.PARSE_DELAY.equals(event.getProperty()))
			{
				parseDelay = preferenceStore.getInt(IntelliTextPreferences.PARSE_DELAY);
			}
			else if (IntelliTextPreferences.SEMANTIC_HIGHLIGHTING.equals(event.getProperty()))
			{
				highlight = preferenceStore.getBoolean(IntelliTextPreferences.SEMANTIC_HIGHLIGHTING);
			}
		}};

	/**
	 * Constructor.
	 * 
	 * @param environment
	 */
	public SemanticHighlighter(IntelliTextEnvironment environment)
	{
		// Placeholders start out atomic. The viewer stays null until install.
		this.environment = environment;
		this.regions = new TreeMap<IRegion, Region>(REGION_COMPARATOR);
		this.removedRegions = new IdentityHashMap<IRegion, Region>();
		this.toUpdate = new ArrayList<Object>();
		this.atomicPlaceHolders = true;
	}

	/**
	 * Uses the same overlap test as the position updater but only collects regions that touch or
	 * overlap the change. It restyles them after the current event finishes, through asyncExec on
	 * the widget's display.
	 */
	public void textChanged(TextEvent event)
	{
		int start = event.getOffset(), length = event.getLength(), end = start + length;
		Region region;
		for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
		{
			region = i.next();
			int regionStart = region.getOffset();
			int regionEnd = regionStart + region.getLength();
			if (region.getOffset() > end)
			{
				// everything is shifted
			}
			else if (regionEnd < start)
			{
				// nothing is affected
			}
			else
			{
				if (region.getOffset() <= start && regionEnd >= end)
				{
					// nothing is shifted
					// the event is contained entirely in the region
					toUpdate.add(region);
				}
				else if (region.getOffset() <= start)
				{
					// nothing is shifted
					// the end of the region was removed
					toUpdate.add(region);
				}
				else if (regionEnd >= end)
				{
					// nothing is shifted
					// the beginning of the region was removed
					toUpdate.add(region);
				}
				else
				{
					// beginning and end of the region were removed
					toUpdate.add(region);
				}
			}
		}
		if (toUpdate.size() > 0)
		{
			final StyledText textWidget = viewer.getTextWidget();
			// Copied to an array because the runnable runs later, while toUpdate is cleared and
			// reused right away.
			final Region[] regions = toUpdate.toArray(new Region[toUpdate.size()]);
			textWidget.getDisplay().asyncExec(new Runnable()
					{

						public void run()
						{
							for (int j = 0; j < regions.length; j++)
							{
								updateRegion(regions[j]);
							}
						}
				
					});
			toUpdate.clear();
		}
	}

	/**
	 * A null viewer is ignored. The viewer must be an IntelliTextSourceViewer, because the
	 * placeholder handler casts it. Verify events go through verifyListener so that changes
	 * verifyText makes to the range reach the widget.
	 */
	public void install(SourceViewer viewer)
	{
		if (viewer == null)
			return;
		IPreferenceStore preferenceStore = environment.getPreferenceStore();
		highlight = preferenceStore.getBoolean(IntelliTextPreferences.SEMANTIC_HIGHLIGHTING);
		parseDelay = preferenceStore.getInt(IntelliTextPreferences.PARSE_DELAY);
		preferenceStore.addPropertyChangeListener(propertyListener);
		this.viewer = viewer;
		this.viewer.addTextListener(this);
		this.placeHolderHandler.viewer = (IntelliTextSourceViewer) viewer;
		StyledText text = viewer.getTextWidget();
		if (text != null && !text.isDisposed())
		{
			text.addSelectionListener(this);
			text.addPaintListener(this);
			text.addTraverseListener(this);
			text.addListener(SWT.Verify, verifyListener);
			text.addVerifyKeyListener(this);
			text.addMouseListener(this);
			text.addMouseMoveListener(this);
			text.addFocusListener(this);
		}
	}

	/**
	 * The position updater must be attached to the shown document for regions to follow its edits;
	 * disconnect detaches it.
	 */
	public void connect(AbstractIntelliTextDocument document)
	{
		if (document != null)
		{
			document.addPositionUpdater(positionUpdater);
		}
	}

	public void disconnect(AbstractIntelliTextDocument document)
	{
		if (document != null)
		{
			document.removePositionUpdater(positionUpdater);
		}
	}
	
	/**
	 * Removes every listener that install added. The widget ones are only removed while the widget
	 * is alive.
	 */
	public void uninstall()
	{
		if (viewer == null)
			return;
		
		StyledText text = viewer.getTextWidget();
		if (text != null && !text.isDisposed())
		{
			text.removeSelectionListener(this);
			text.removePaintListener(this);
			text.removeTraverseListener(this);
			text.removeListener(SWT.Verify, verifyListener);
			text.removeVerifyKeyListener(this);
			text.removeMouseListener(this);
			text.removeMouseMoveListener(this);
			text.removeFocusListener(this);
			placeHolderHandler.viewer = null;
		}
		viewer.removeTextListener(this);
		environment.getPreferenceStore().removePropertyChangeListener(propertyListener);
	}

	/**
	 * Marks every current region as pending removal; each one that addStyledRegion re-adds before
	 * stopStyling is spared.
	 */
	public void startStyling()
	{
		removedRegions.putAll(regions);
	}

	/**
	 * Removes, with a deferred redraw, each region not re-added since startStyling.
	 */
	public void stopStyling()
	{
		for (Iterator<Region> i = removedRegions.values().iterator(); i.hasNext();)
		{
			removeRegion(i.next(), true);
		}
		removedRegions.clear();
	}

	public void setAtomicPlaceHolders(boolean atomicPlaceHolders)
	{
		this.atomicPlaceHolders = atomicPlaceHolders;
	}

	public void addStyledRegion(IRegion position, StyleManager.Style style)
	{
		addStyledRegion(position, style, false);
	}

	/**
	 * A region already at the same offset is reused: its length is updated, and it is taken off
	 * the pending-removal set. Otherwise a passed Region object becomes the stored key itself, and
	 * any other IRegion is copied. Style and handler are replaced only when they differ.
	 * updateRegion touches the widget directly, so this must run on the UI thread.
	 */
	public void addStyledRegion(IRegion position, StyleManager.Style style, boolean sensitive)
	{
		if (highlight)
		{
			Region region = regions.get(position);
			if (region == null)
			{
				if (position instanceof Region)
					region = (Region) position;
				else
					region = new Region(position);
				regions.put(region, region);
			}
			else
			{
				removedRegions.remove(region);
			}
			if (region.getLength() != position.getLength())
				region.setLength(position.getLength());
			if (!region.isCompatibleWith(style, sensitive ? placeHolderHandler : null))
			{
				region.setStyle(style);
				region.setSensitive(sensitive ? placeHolderHandler : null);
			}
			updateRegion(region);
		}
	}

	/**
	 * Defers updateRegion to the UI thread, for callers on other threads.
	 */
	private void updateRegionInUI(final Region region)
	{
		StyledText text = viewer.getTextWidget();
		text.getDisplay().asyncExec(new Runnable()
				{

					public void run()
					{
						updateRegion(region);
					}

				});
	}

	/**
	 * Regions outside the visible text get a null range and are skipped. Decorated regions are
	 * redrawn so paintControl paints them again. Styled regions get a StyleRange built from the
	 * style.
	 */
	private void updateRegion(Region region)
	{
		IRegion range = asWidgetRange(region);
		StyledText text = viewer.getTextWidget();
		if (region.mustBeRepaired())
		{
			if (range != null)
				text.redrawRange(range.getOffset(), range.getLength(), true);
		}
		StyleManager.Style style = region.getStyle();
		if (style != null)
		{
			if (range != null)
			{
				Color background = style.background;
				// For a placeholder with no background of its own, the background of the first
				// existing style range in the span is kept. A null background would otherwise
				// replace it.
				if (background == null && region.isSensitive())
				{
					StyleRange stylerange[] = text.getStyleRanges(range.getOffset(), range.getLength(), true);
					if (stylerange != null && stylerange.length > 0)
					{
						background = stylerange[0].background;
					}
				}
				StyleRange styleRange = new StyleRange(range.getOffset(),
						range.getLength(),
						style.foreground,
						background,
						style.fontStyle);
				styleRange.underline = style.underline;
				text.setStyleRange(styleRange);
			}
		}
	}

	/**
	 * Removal matches by start offset alone. It returns true when a region was stored at that
	 * offset. The redraw is posted to the UI thread.
	 */
	public boolean removeRegion(IRegion position, boolean redraw)
	{
		Region region = regions.remove(position);
		if (region != null)
		{
			if (redraw)
			{
				final Region foundRegion = region;
				viewer.getTextWidget().getDisplay().asyncExec(new Runnable()
					{

						public void run()
						{
							redrawRegion(foundRegion);
						}

					});
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the map before redrawing, so paintControl no longer draws the old decorations.
	 */
	public void removeAllRegions()
	{
		final Region[] oldRegions = regions.values().toArray(new Region[regions.size()]);
		regions.clear();
		redrawRegions(oldRegions);
	}

	/**
	 * Iterates the stored regions in offset order.
	 */
	public Iterator<Region> regions()
	{
		return regions != null ? regions.values().iterator() : Collections.<Region>emptyList().iterator();
	}

	/**
	 * For each decorated region, the box runs from the smallest to the largest caret location over
	 * its characters and is one line tall from the topmost location. Offset 10, length 4, with x
	 * from 100 to 132 gives x1 = 100, x2 = 131.
	 */
	public void paintControl(PaintEvent event)
	{
		if (regions != null)
		{
			GC gc = event.gc;
			StyledText text = viewer.getTextWidget();
			for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
			{
				Region region = i.next();
				if (region.mustBeRepaired())
				{
					StyleManager.Style style = region.getStyle();
					IRegion widgetRange = asWidgetRange(region);
					if (widgetRange == null)
					{
						continue;
					}
					int offset = widgetRange.getOffset();
					int length = widgetRange.getLength();
					Point minLocation = getMinimumLocation(text, offset, length);
					Point maxLocation = getMaximumLocation(text, offset, length);
					int x1 = minLocation.x;
					// Equals maxLocation.x - 1, so the box ends on the last pixel of the region's
					// final character.
					int x2 = minLocation.x + maxLocation.x - minLocation.x - 1;

					if (region.isSensitive())
					{
						gc.setForeground(FOREGROUND);
						int y1 = minLocation.y;
						int y2 = minLocation.y + text.getLineHeight() - 1;
						// The region is drawn active when its offset and length equal the hovered
						// placeholder's.
						region.paint(gc, x1, y1, x2, y2, activeRegion != null && region.equals(activeRegion));
					}
					if (region.isStyled())
					{
						Image image = style.image;
						if (image != null)
						{
							int y1 = minLocation.y;
							int y2 = minLocation.y + text.getLineHeight() - 1;
							Rectangle bounds = image.getBounds();
							// The image is drawn from its top-left corner and cut to the box, so
							// it never spills past the region.
							int w = Math.min(x2 - x1, bounds.width);
							int h = Math.min(y2 - y1, bounds.height);
							gc.drawImage(image, 0, 0, w, h, x1, y1, w, h);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a document range to widget offsets, or returns null when none of it is shown. Without a
	 * projection extension, the range must lie wholly inside the visible region. The result is
	 * then clipped to the widget text: (95,10) with 100 characters gives (95,5).
	 */
	protected IRegion asWidgetRange(int offset, int length)
	{
		IRegion res = null;
		if (viewer instanceof ITextViewerExtension5)
		{
			ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
			// This is the nested Region class. modelRange2WidgetRange may return null for a hidden
			// range.
			res = extension.modelRange2WidgetRange(new Region(offset, length));
		}
		else
		{
			IRegion region = viewer.getVisibleRegion();
			if (includes(region, offset, length))
			{
				res = new Region(offset - region.getOffset(), length);
			}
		}
		if (res != null)
		{
			StyledText text = viewer.getTextWidget();
			offset = Math.max(0, res.getOffset());
			length = Math.max(0, Math.min(res.getOffset() + res.getLength(), text.getCharCount()) - offset);
			// An empty clipped range yields null, so callers skip redraws and painting.
			if (length == 0)
				return null;
			if (offset != res.getOffset() || length != res.getLength())
			{
				res = new org.eclipse.jface.text.Region(offset, length);
			}
		}
		return res;
	}

	protected IRegion asWidgetRange(IRegion position)
	{
		return asWidgetRange(position.getOffset(), position.getLength());
	}

	/**
	 * Looks at length + 1 offsets, up to the widget's character count, including the one just past
	 * the region's end. If offset is past the end, the point stays at Integer.MAX_VALUE.
	 */
	public static Point getMinimumLocation(StyledText text, int offset, int length)
	{
		Point minLocation = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		int charCount = text.getCharCount();
		for (int i = 0; i <= length && offset + i <= charCount; i++)
		{
			Point location = text.getLocationAtOffset(offset + i);
			if (location.x < minLocation.x)
				minLocation.x = location.x;
			if (location.y < minLocation.y)
				minLocation.y = location.y;
		}
		return minLocation;
	}

	/**
	 * Mirrors getMinimumLocation. The extra offset past the end makes x the right edge of the last
	 * character.
	 */
	public static Point getMaximumLocation(StyledText text, int offset, int length)
	{
		Point maxLocation = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
		int charCount = text.getCharCount();
		for (int i = 0; i <= length && offset + i <= charCount; i++)
		{
			Point location = text.getLocationAtOffset(offset + i);
			if (location.x > maxLocation.x)
				maxLocation.x = location.x;
			if (location.y > maxLocation.y)
				maxLocation.y = location.y;
		}
		return maxLocation;
	}

	/**
	 * Redraw is suspended while the whole text presentation is invalidated and each decorated
	 * region's widget range is queued for repainting. The finally block turns redraw back on even
	 * if something fails.
	 */
	private void redrawRegions(Region[] regions)
	{
		StyledText text = viewer.getTextWidget();
		text.setRedraw(false);
		try
		{
			viewer.invalidateTextPresentation();
			if (text != null && !text.isDisposed())
			{
				for (Region element : regions)
				{
					if (element.mustBeRepaired())
					{
						IRegion region = asWidgetRange(element);
						if (region != null)
							text.redrawRange(region.getOffset(), region.getLength(), true);
					}
				}
			}
		}
		finally
		{
			text.setRedraw(true);
		}
	}

	private void redrawRegion(Region region)
	{
		// The stored offsets are used as they are now, at the time the deferred redraw runs.
		redrawRegion(region.getOffset(), region.getLength(), region.isStyled(), region.mustBeRepaired());
	}

	private void redrawRegion(int offset, int length, boolean styled, boolean mustBeRepaired)
	{
		StyledText text = viewer.getTextWidget();
		if (text != null && !text.isDisposed())
		{
			if (styled)
			{
				// invalidate the region so it can be recalculated and redrawn
				int charCount = viewer.getDocument().getLength();
				// With offset 90, length 20 and a document of 95 characters, end becomes 95 and
				// length 5. With 80 characters, offset and end both become 80 and nothing is
				// invalidated.
				int end = offset + length;
				// The document may have become shorter since the region was recorded. The range is
				// trimmed to end at the document end, and nothing is invalidated if it ends up empty.
				if (end > charCount)
				{
					// happens when the document has shrunk
					end = charCount;
					if (end < offset)
						offset = end;
					length = end - offset;
				}
				if (length > 0)
				{
					((ITextViewerExtension2) viewer).invalidateTextPresentation(offset, length);
				}
			}
			if (mustBeRepaired)
			{
				IRegion widgetRange = asWidgetRange(offset, length);
				if (widgetRange != null)
					text.redrawRange(widgetRange.getOffset(), widgetRange.getLength(), true);
			}
		}
	}

	/**
	 * True when the range lies wholly inside region, end included: region (10,5) includes offset
	 * 12 with length 3, but not length 4.
	 */
	public static boolean includes(IRegion region, int offset, int length)
	{
		if (offset >= region.getOffset() && offset + length <= region.getOffset() + region.getLength())
			return true;
		return false;
	}

	/**
	 * Strict overlap, so ranges that only touch do not collide. An empty range collides only when
	 * strictly inside: a caret at 7 collides with (5,4), but a caret at 5 does not.
	 */
	private static boolean collides(IRegion r1, IRegion r2)
	{
		if (r2.getOffset() < r1.getOffset() + r1.getLength() && r1.getOffset() < r2.getOffset() + r2.getLength())
			return true;
		return false;
	}

	public void deactivate()
	{
		deactivate(false);
	}

	/**
	 * Does nothing unless hover tracking is on. Otherwise it clears the hovered placeholder and
	 * the cursor, then turns tracking off.
	 */
	public void deactivate(boolean redrawAll)
	{
		if (!active)
			return;
		repairPresentation(redrawAll);
		active = false;
	}

	// mouse listener 
	public void mouseDoubleClick(MouseEvent e)
	{
	}

	/**
	 * Interactors see the event first, in the order added. While tracking, any button but the
	 * first ends the hover.
	 */
	public void mouseDown(MouseEvent e)
	{
		if (mouseInteractors != null)
		{
			Iterator<MouseInteractor> mi = mouseInteractors.iterator();
			while (mi.hasNext())
			{
				if (mi.next().mouseDown(e)) return;
			}
		}
		if (!active)
			return;
		if (e.button != 1)
		{
			deactivate();
			return;
		}
	}

	public void mouseUp(MouseEvent e)
	{
		if (mouseInteractors != null)
		{
			Iterator<MouseInteractor> mi = mouseInteractors.iterator();
			while (mi.hasNext())
			{
				if (mi.next().mouseUp(e)) return;
			}
		}
		if (!active)
			return;

		if (e.button != 1)
		{
			deactivate();
			return;
		}
		// The cursor is non-null only while a placeholder is hovered. The region is saved first
		// because deactivate clears activeRegion.
		boolean wasActive = (cursor != null);
		IRegion region = activeRegion;
		deactivate();
		if (wasActive)
		{
			handleMouseUp(region);
		}
	}

	/**
	 * Finds the stored region by start offset and runs its action on the hovered region.
	 */
	private void handleMouseUp(IRegion region)
	{
		Region foundRegion = regions.get(region);
		if (foundRegion != null)
		{
			foundRegion.actionPerformed(region);
		}
	}

	/**
	 * Created on the first add.
	 */
	private LinkedList<MouseInteractor> mouseInteractors;
	public void addMouseInteractor(MouseInteractor mouseInteractor)
	{
		if (mouseInteractors == null)
			mouseInteractors = new LinkedList<MouseInteractor>();
		mouseInteractors.add(mouseInteractor);
	}
	public void removeMouseInteractor(MouseInteractor mouseInteractor)
	{
		if (mouseInteractors != null)
			mouseInteractors.remove(mouseInteractor);
	}
	/**
	 * The order of checks matters. Interactors come first, and losing focus, a missing viewer or
	 * widget, or dragging a selection end the hover. A position with no placeholder only clears
	 * the hover and keeps tracking on. Over a placeholder, it is highlighted and the hand cursor
	 * shown.
	 */
	public void mouseMove(MouseEvent event)
	{
		if (mouseInteractors != null)
		{
			Iterator<MouseInteractor> mi = mouseInteractors.iterator();
			while (mi.hasNext())
			{
				if (mi.next().mouseMove(event)) return;
			}
		}
		if (event.widget instanceof Control && !((Control) event.widget).isFocusControl())
		{
			deactivate();
			return;
		}

		if (!active)
			active = true;

		if (viewer == null)
		{
			deactivate();
			return;
		}

		StyledText text = viewer.getTextWidget();
		if (text == null || text.isDisposed())
		{
			deactivate();
			return;
		}
		if ((event.stateMask & SWT.BUTTON1) != 0 && text.getSelectionCount() != 0)
		{
			deactivate();
			return;
		}

		IRegion region = getCurrentTextRegion(viewer);
		if (region == null || region.getLength() == 0)
		{
			repairPresentation();
			return;
		}
		highlightRegion(viewer, region);
		activateCursor(viewer);
		return;

	}

	private void activateCursor(ITextViewer viewer)
	{
		StyledText text = viewer.getTextWidget();
		if (text == null || text.isDisposed())
		{
			return;
		}
		Display display = text.getDisplay();
		if (cursor == null)
		{
			// Created once per hover and disposed in resetCursor, since a Cursor holds a system
			// resource.
			cursor = new Cursor(display, SWT.CURSOR_HAND);
		}
		text.setCursor(cursor);
	}

	private void resetCursor(ITextViewer viewer)
	{
		StyledText text = viewer.getTextWidget();
		if (text != null && !text.isDisposed())
			text.setCursor(null);
		if (cursor != null)
		{
			cursor.dispose();
			cursor = null;
		}
	}

	private IRegion getCurrentTextRegion(ITextViewer viewer)
	{
		// get document and document offset
		int offset = getCurrentTextOffset(viewer);
		if (offset == -1)
		{
			return null;
		}
		IDocument document = viewer.getDocument();
		return getCurrentTextRegion(document, offset);
	}

	/**
	 * The document must be an AbstractIntelliTextDocument, which gives the placeholder region at
	 * the offset.
	 */
	protected IRegion getCurrentTextRegion(IDocument document, int offset)
	{
		return ((AbstractIntelliTextDocument) document).getPlaceHolderRegion(offset);
	}

	/**
	 * Converts the pointer position to widget coordinates and then to a document offset. It
	 * returns -1 when the widget is gone, or when getOffsetAtLocation throws because the point is
	 * not over text.
	 */
	protected int getCurrentTextOffset(ITextViewer viewer)
	{
		try
		{
			// get text widget
			StyledText text = viewer.getTextWidget();
			if (text == null || text.isDisposed())
				return -1;
			Display display = text.getDisplay();
			// get current mouse position in text
			Point absolutePosition = display.getCursorLocation();
			Point relativePosition = text.toControl(absolutePosition);
			int widgetOffset = text.getOffsetAtLocation(relativePosition);
			// get corresponding offset of displayed document
			if (viewer instanceof ITextViewerExtension5)
			{
				ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
				return extension.widgetOffset2ModelOffset(widgetOffset);
			}
			else
			{
				return widgetOffset + viewer.getVisibleRegion().getOffset();
			}
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	private void highlightRegion(ITextViewer viewer, IRegion region)
	{
		// Hovering the same placeholder again causes no repaint.
		if (region.equals(activeRegion))
		{
			return;
		}
		// Clears the previous hover, including its cursor, which mouseMove then sets again.
		repairPresentation();
		{
			StyledText text = viewer.getTextWidget();
			if (text == null || text.isDisposed())
				return;
			int offset = 0;
			int length = 0;
			if (viewer instanceof ITextViewerExtension5)
			{
				ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
				IRegion widgetRange = extension.modelRange2WidgetRange(region);
				if (widgetRange == null)
					return;
				offset = widgetRange.getOffset();
				length = widgetRange.getLength();
			}
			else
			{
				offset = region.getOffset() - viewer.getVisibleRegion().getOffset();
				length = region.getLength();
			}
			text.redrawRange(offset, length, true);
			// redrawRange only schedules a paint, which runs after activeRegion is set, so
			// paintControl draws this region as active.
			activeRegion = region;
		}
	}

	/**
	 * repair presentation 
	 */
	private void repairPresentation()
	{
		repairPresentation(false);
	}

	/**
	 * repair presentation 
	 */
	private void repairPresentation(boolean redrawAll)
	{
		if (activeRegion == null)
		{
			return;
		}
		if (viewer != null)
		{
			resetCursor(viewer);
			int offset = activeRegion.getOffset();
			int length = activeRegion.getLength();
			if (viewer instanceof ITextViewerExtension5)
			{
				ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
				offset = extension.modelOffset2WidgetOffset(offset);
			}
			else
			{
				offset -= viewer.getVisibleRegion().getOffset();
			}
			StyledText text = viewer.getTextWidget();
			try
			{
				text.redrawRange(offset, length, true);
			}
			catch (IllegalArgumentException e)
			{
				IntelliTextBundle.getDefault().log(e);
			}
		}
		activeRegion = null;
	}

	public void focusGained(FocusEvent e)
	{
	}

	public void focusLost(FocusEvent event)
	{
		deactivate();
	}
	/**
	 * Stops Ctrl+Alt+Left/Right from traversing focus, so verifyKey can use them to move between
	 * placeholders.
	 */
	public void keyTraversed(TraverseEvent event)
	{
		if (event.stateMask == (SWT.CTRL | SWT.ALT) && (event.keyCode == SWT.ARROW_RIGHT || event.keyCode == SWT.ARROW_LEFT))
			event.doit = false;
	}

	// place holders navigation

	private void nextSensitiveRegion()
	{
		// The first sensitive region after the selection start wins, or one at the same start that
		// is longer than the selection. When a placeholder (5,4) is selected, it is skipped and
		// the next one chosen, while a bare caret at 5 selects it. With none ahead, lastRegion
		// holds the first sensitive region, so the search wraps around. Content assist restarts
		// after the selection change is processed.
		Region region, lastRegion, current;
		Point selection = viewer.getSelectedRange();
		region = lastRegion = null;
		for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
		{
			current = i.next();
			if (!current.isSensitive())
				continue;
			if (lastRegion == null)
				lastRegion = current;
			if (current.getOffset() > selection.x || (current.getOffset() == selection.x && current.getLength() > selection.y))
			{
				region = current;
				break;
			}
		}
		if (region == null)
			region = lastRegion;
		if (region != null)
		{
			viewer.setSelectedRange(region.getOffset(), region.getLength());
			viewer.revealRange(region.getOffset(), region.getLength());
			viewer.getTextWidget().getDisplay().asyncExec(new Runnable()
					{

						public void run()
						{
							if (viewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS))
								viewer.doOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART);

						}

					});
		}
	}

	private void previousSensitiveRegion()
	{
		// Takes the last sensitive region before the selection start, or one at the same start
		// that is shorter. The loop stops at the first later region once a match is found. With no
		// match it never stops early, so lastRegion ends as the last sensitive region, which wraps
		// the search.
		Region lastRegion = null, region = null, current;
		Point selection = viewer.getSelectedRange();
		for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
		{
			current = i.next();
			if (!current.isSensitive())
				continue;
			if (current.getOffset() < selection.x || (current.getOffset() == selection.x && current.getLength() < selection.y))
				region = current;
			else if (region != null)
				break;
			lastRegion = current;
		}
		if (region == null)
			region = lastRegion;
		if (region != null)
		{
			viewer.setSelectedRange(region.getOffset(), region.getLength());
			viewer.revealRange(region.getOffset(), region.getLength());
			viewer.getTextWidget().getDisplay().asyncExec(new Runnable()
					{

						public void run()
						{
							if (viewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS))
								viewer.doOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART);

						}

					});
		}
	}

	/**
	 * Ctrl+Alt+Left/Right move to the previous or next placeholder and consume the key.
	 */
	public void verifyKey(VerifyEvent event)
	{
		if (event.stateMask == (SWT.CTRL | SWT.ALT))
		{
			if (event.keyCode == SWT.ARROW_LEFT)
			{
				previousSensitiveRegion();
				event.doit = false;
			}
			else if (event.keyCode == SWT.ARROW_RIGHT)
			{
				nextSensitiveRegion();
				event.doit = false;
			}
		}
	}

	/**
	 * Takes a range as (start, length) in sel.x and sel.y and widens it to cover every sensitive
	 * region it collides with. The same Point is returned when it changed, otherwise null. With
	 * (7,1) against placeholder (5,4), the start moves to 5 with length 3, then the end extends to
	 * 9, giving (5,4).
	 */
	private Point checkRange(Point sel)
	{
		IRegion change = new Region(sel.x, sel.y);
		for (Iterator<Region> i = regions.values().iterator(); i.hasNext();)
		{
			Region region = i.next();
			if (!region.isSensitive())
				continue;
			if (!collides(region, change))
				continue;
			if (region.getOffset() < change.getOffset())
			{
				sel.y += (sel.x - region.getOffset());
				sel.x = region.getOffset();
			}
			if (region.getOffset() + region.getLength() > change.getOffset() + change.getLength())
			{
				sel.y = region.getOffset() + region.getLength() - sel.x;
			}
		}
		if (sel.x != change.getOffset() || sel.y != change.getLength())
		{
			return sel;
		}
		return null;
	}

	/**
	 * Wraps this object as the Verify listener and copies text, doit, start and end back to the
	 * event, so the widening done in verifyText reaches the widget.
	 */
	private final TypedListener verifyListener = new TypedListener(this)
	{
		public void handleEvent (Event e)
		{
			switch (e.type)
			{
			case SWT.Verify:
			{
				VerifyEvent event = new VerifyEvent (e);
				((VerifyListener) eventListener).verifyText (event);
				e.text = event.text;
				e.doit = event.doit;
				e.start = event.start;
				e.end = event.end;
				break;
			}	
			default:
				break;
			}
		}
	};
	
	/**
	 * A selection cutting into a placeholder is widened after the event, on the UI thread, and
	 * only if the caret still lies inside the widened range. It is selected forwards when the
	 * caret is past the original start and backwards otherwise. The listener is removed while the
	 * selection is set, so the change does not trigger this method again.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		final StyledText text = (StyledText) e.getSource();
		Point range = text.getSelectionRange();
		final int start = range.x;
		final Point sel = checkRange(range);
		if (sel != null)
		{
			e.doit = false;
			text.getDisplay().asyncExec(new Runnable()
					{

						public void run()
						{
							text.removeSelectionListener(SemanticHighlighter.this);
							int pos = text.getCaretOffset();
							if (sel.x <= pos && pos < sel.x + sel.y)
							{
								if (pos > start)
									text.setSelectionRange(sel.x, sel.y);
								else
									text.setSelection(sel.x + sel.y, sel.x);
							}
							text.addSelectionListener(SemanticHighlighter.this);
						}

					});
		}
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}

	/**
	 * Deleting the character at 6 inside placeholder (5,4) becomes a replacement of 5..9. Typing
	 * at 5, the placeholder's start, does not collide and stays a plain insertion.
	 */
	public void verifyText(VerifyEvent e)
	{
		if (atomicPlaceHolders)
		{
			Point sel = checkRange(new Point(e.start, e.end - e.start));
			if (sel != null)
			{
				e.start = sel.x;
				e.end = sel.x + sel.y;
			}
		}
	}

	/**
	 * Supplies the preference store for install, uninstall and the property listener.
	 */
	private final IntelliTextEnvironment environment;

}
