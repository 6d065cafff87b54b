/*
 * Turns an HTML-like hover string into plain text plus SWT style ranges for a JFace
 * TextPresentation. The string is wrapped in a header that declares common entities and an html
 * root, parsed as XML, and the DOM is walked recursively. Element handlers push a Style onto a
 * linked stack, append text to a shared buffer, and on close pop it while recording a StyleRange
 * for the buffer span it covered. breakLine wraps lines to the pixel width by inserting separators
 * and indent tabs, shifting recorded ranges and open style offsets to match. Per-call state lives
 * in fields and is reset in a finally block after each call.
 */
package com.ibm.bdsl.viewer.ui.text.html;

import com.ibm.bdsl.viewer.ColorProvider;

import ilog.rules.brl.util.IlrBRLLog;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Text presenter used for text presenter tooltips. It aims at formatting information presented in
 * DON tooltips.
 *
 *
 */
public class HtmlTextPresenter implements DefaultInformationControl.IInformationPresenter,
    DefaultInformationControl.IInformationPresenterExtension {
  /**
   * Supplies the allowed wrap positions that breakLine tries within the current line.
   */
  private BreakIterator lineIterator;
  /**
   * When true, writeText drops all text once line reaches maxNumberOfLines.
   */
  private boolean enforceMaxLineNumber;
  private final ColorProvider colors;

  /**
   * One-based line and column counters kept by writeChar, breakLine and writeIndent.
   */
  private int line = 1;
  private int column = 1;

  /**
   * Buffer index where the not yet wrapped line starts; breakLine measures only the text from
   * here.
   */
  private int lineOffset;
  /**
   * Set per call from maxHeight and the font height, e.g. 200 pixels with a 15-pixel font gives 13
   * lines through integer division.
   */
  private int maxNumberOfLines;

  /**
   * Top of the stack of open styles, linked through Style.next; null when no styled element is
   * open.
   */
  private Style style;
  private StringBuilder buffer;
  /**
   * Only valid during updatePresentation, where it measures text widths.
   */
  private GC gc;
  private int maxWidth;
  /**
   * Ranges closed so far, with offsets into buffer.
   */
  private ArrayList<StyleRange> styleRanges;

  public HtmlTextPresenter(boolean enforceMaxLineNumber, ColorProvider colors) {
    lineIterator = BreakIterator.getLineInstance();
    this.enforceMaxLineNumber = enforceMaxLineNumber;
    this.colors = colors;
    buffer = new StringBuilder();
    styleRanges = new ArrayList<StyleRange>();
  }

  /**
   * Create a text presenter.
   *
   * @param colors the color provider, shall not be <code>null</code>.
   */
  public HtmlTextPresenter(ColorProvider colors) {
    this(true, colors);
  }

  /**
   * Create an XML document from <code>input</code> descriptor (normally, StringReader.
   *
   * @param input document description.
   * @return the created DOM document or null in case of error
   */
  protected Document createDocument(Reader input) {
    // Parser, configuration and I/O failures are logged and give null, which updatePresentation
    // treats as nothing to show.
    Document ret = null;
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setIgnoringComments(true);
    // Whitespace between elements is kept so spaces between inline tags survive into the text.
    f.setIgnoringElementContentWhitespace(false);
    InputSource is = new InputSource(input);
    try {
      DocumentBuilder builder = f.newDocumentBuilder();
      ret = builder.parse(is);
    } catch (SAXException e) {
      IlrBRLLog.addError(null, e);
    } catch (ParserConfigurationException e) {
      IlrBRLLog.addError(null, e);
    } catch (IOException e) {
      IlrBRLLog.addError(null, e);
    }
    return ret;
  }

  /**
   * Orders by start offset; offsets are non-negative buffer indexes, so the subtraction cannot
   * overflow.
   */
  private static final Comparator<StyleRange> COMPARATOR = new Comparator<StyleRange>() {
    public int compare(StyleRange o1, StyleRange o2) {
      return o1.start - o2.start;
    }
  };

  /**
   * Declares the named entities hover text may use, which a plain XML parser would reject, and
   * opens an html root so the text may have several top-level nodes.
   */
  private static final String HTML_HEADER =
      "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<!DOCTYPE xsl:stylesheet ["
          + "<!ENTITY nbsp \"\u00a0\"> " + "<!ENTITY lt \"&#60;\"> " + "<!ENTITY gt \"&#62;\"> "
          + "<!ENTITY amp \"&#38;\"> " + "<!ENTITY circ \"&#94;\"> " + "<!ENTITY tilde \"&#126;\"> "
          + "<!ENTITY quot \"&#34;\"> " + "<!ENTITY apos \"&#39;\">" + "]>" + "<html>";
  private static final String HTML_FOOTER = "</html>";

  private static final String LINE_FEED = "\n";

  /**
   * Update the presented information according to the given HTML text.
   *
   * @param display the display on which drawings may occur.
   * @param hoverInfo the text to perform with HTML styles.
   * @param presentation the text presentation to update.
   * @param maxWidth is the maximum pixel dimension for the returned text.
   * @param maxHeight is the maximum pixel dimension for the returned text.
   */
  public String updatePresentation(Display display, String hoverInfo,
      TextPresentation presentation, int maxWidth, int maxHeight) {
    // Display is a Drawable, so the cast selects the general overload.
    return updatePresentation((Drawable) display, hoverInfo, presentation, maxWidth, maxHeight);
  }

  public String updatePresentation(Drawable drawable, String hoverInfo,
      TextPresentation presentation, int maxWidth, int maxHeight) {
    StringBuilder html = new StringBuilder();
    html.append(HTML_HEADER);
    // The hover text goes in unescaped, so it must be well-formed XML once the entities are
    // declared; otherwise parsing fails and null is returned.
    html.append(hoverInfo);
    html.append(HTML_FOOTER);

    Document doc = createDocument(new StringReader(html.toString()));
    if (doc != null) {
      gc = new GC(drawable);
      try {
        maxNumberOfLines = Math.round(maxHeight / gc.getFontMetrics().getHeight());
        this.maxWidth = maxWidth;
        // Walk the tree, then wrap the final line, which no line feed has wrapped yet, before
        // handing over the ranges.
        updatePresentation(doc.getDocumentElement());
        breakLine();
        addStyleRanges(presentation);
        // Leading whitespace is cut from the returned string and the result window covers the same
        // part, so ranges given in buffer offsets line up with it.
        int trimIndex = computeTrim();
        presentation.setResultWindow(new Region(trimIndex, buffer.length() - trimIndex));
        // A result that is all whitespace gives null.
        return trimIndex < buffer.length() ? buffer.substring(trimIndex) : null;
      } catch (Throwable t) {
        // Any throwable is logged and the method falls through to return null.
        IlrBRLLog.addError(null, "While computing HTML presentation", t);
      } finally {
        gc.dispose();
        gc = null;
        buffer.setLength(0);
        style = null;
        line = 1;
        column = 1;
        lineOffset = 0;
        style = null;
        styleRanges.clear();
      }
    }
    return null;
  }

  /**
   * Counts leading whitespace characters, e.g. 2 for two line feeds before text; equals the buffer
   * length when everything is whitespace.
   */
  private int computeTrim() {
    int trimIndex = 0;
    while (trimIndex < buffer.length()) {
      if (Character.isWhitespace(buffer.charAt(trimIndex))) {
        trimIndex++;
      } else {
        break;
      }
    }
    return trimIndex;
  }

  private void addStyleRanges(TextPresentation presentation) {
    // Ranges are recorded when styles close and split pieces are appended at the end, so the list
    // is only in text order after sorting.
    Collections.sort(styleRanges, COMPARATOR);

    for (Iterator<StyleRange> i = styleRanges.iterator(); i.hasNext();) {
      StyleRange cursor = i.next();
      presentation.addStyleRange(cursor);
    }
  }

  /**
   * Update the presentation for the given <code>node</code>.
   *
   * @param node the node for which the presentation shall be updated.
   */
  protected void updatePresentation(Node node) {
    if (node != null) {
      // Only element and text nodes produce output; comments, CDATA and other node kinds are
      // skipped.
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          updateElementPresentation((Element) node);
          break;
        case Node.TEXT_NODE:
          writeText(node.getNodeValue());
          break;
      }

    }
  }

  /**
   * Handle the presentation for an HTML element node.
   *
   * @param element is the HTML element node to process.
   */
  protected void updateElementPresentation(Element element) {
    // Names are matched case-sensitively; unknown elements are transparent and only their children
    // are rendered.
    String nodeName = element.getNodeName();
    if ("b".equals(nodeName)) {
      startBold();
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("br".equals(nodeName)) {
      writeText(LINE_FEED, true);
    } else if ("color".equals(nodeName)) {
      startColor(colors.getColor(element.getAttribute("fg")), colors.getColor(element
          .getAttribute("bg")));
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("dd".equals(nodeName)) {
      // A definition starts a new line, opens an indented style and writes its tabs; the last line
      // is wrapped before the style closes so continuation lines still get its indent.
      writeText(LINE_FEED, true);
      startIndent();
      writeIndent();
      updateChildrenPresentation(element);
      breakLine();
      applyStyle();
    } else if ("dt".equals(nodeName)) {
      writeText(LINE_FEED, true);
      updateChildrenPresentation(element);
    } else if ("font".equals(nodeName)) {
      startFont(colors.getColor(element.getAttribute("color")));
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("i".equals(nodeName)) {
      startItalic();
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("li".equals(nodeName)) {
      writeText(LINE_FEED, true);
      startIndent();
      writeIndent();
      // A list item is the same as a definition but with a dash after the indent.
      writeText("-", true);
      updateChildrenPresentation(element);
      breakLine();
      applyStyle();
    } else if ("p".equals(nodeName)) {
      updateChildrenPresentation(element);
      writeText(LINE_FEED, true);
    } else if ("pre".equals(nodeName)) {
      startPreformatted();
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("span".equals(nodeName)) {
      startSpan(element.getAttribute("style"));
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("strike".equals(nodeName)) {
      startStrike();
      updateChildrenPresentation(element);
      applyStyle();
    } else if ("u".equals(nodeName)) {
      startUnderline();
      updateChildrenPresentation(element);
      applyStyle();
    } else {
      updateChildrenPresentation(element);
    }
  }

  /**
   * Update the presentation for all children of <code>element</code> node.
   *
   * @param element is the parent of the children nodes from which the presentation shall be
   *        updated.
   */
  protected void updateChildrenPresentation(Element element) {
    NodeList children = element.getChildNodes();
    for (int n = 0, nodeCount = children.getLength(); n < nodeCount; n++) {
      updatePresentation(children.item(n));
    }
  }

  private static boolean isCR(int ch) {
    if (ch == '\r') {
      return true;
    } else {
      return false;
    }
  }

  private static boolean isLF(int ch) {
    if (ch == '\n') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Append a text as a sequence of characters. No break in contiguous blanks and line break (same
   * as adjacent blanks and line break sequences) are printed as one blank.
   *
   * @param text the text to append, so that this appended text is indented and laid out
   */
  protected void writeText(String text) {
    writeText(text, false);
  }

  /**
   * Append a text as a sequence of characters.
   *
   * @param text the text to append, so that this appended text is indented and laid out.
   * @param raw if <code>true</code> the <code>text</code> parameter is directly appended with no
   *        specific whitespace handling.
   */
  protected void writeText(String text, boolean raw) {
    // Once the limit is hit every later text, line feeds included, is dropped.
    if (!enforceMaxLineNumber || line < maxNumberOfLines) {
      if (raw || (style != null && style.getPreformatted())) {
        // Steps by code point so a surrogate pair reaches writeChar as one character.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
          int ch = text.codePointAt(i);
          writeChar(ch);
        }
      } else {
        // Whitespace runs collapse to one space, written before the next non-blank or at the end,
        // e.g. a space, an a, a space and line feed, a b, and a space become a space, a, space, b,
        // space.
        boolean insertWhitespace = false;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
          int ch = text.codePointAt(i);
          if (Character.isWhitespace(ch)) {
            insertWhitespace = true;
          } else {
            if (insertWhitespace) {
              writeChar(' ');
              insertWhitespace = false;
            }
            writeChar(ch);
          }
        }
        if (insertWhitespace) {
          writeChar(' ');
        }
      }
    }
  }

  private void writeChar(int ch) {
    // A line feed first wraps the finished line, then appends the platform separator and starts a
    // new line; carriage returns are dropped.
    if (isLF(ch)) {
      breakLine();
      buffer.append(LINE_SEPARATOR);
      lineOffset = buffer.length();
      line++;
      column = 1;
    } else if (!isCR(ch)) {
      buffer.appendCodePoint(ch);
      column++;
    }
  }

  private int getIndent() {
    return style == null ? 0 : style.getIndent();
  }

  /**
   * Wrapping happens only when the current line is at least maxWidth wide. Each segment is
   * extended along break positions while its width, plus the indent width after the first break,
   * fits, and then a separator and indent tabs are inserted at the last fitting break.
   */
  private void breakLine() {
    if (lineOffset < buffer.length()) {
      String lineText = buffer.substring(lineOffset);
      if (gc.textExtent(lineText).x >= maxWidth) {
        lineIterator.setText(lineText);
        // delta counts characters inserted so far, so a position in lineText maps to buffer index
        // lineOffset plus delta plus position; lastBreak becomes the new lineOffset.
        int start = 0, lastPos, pos, delta = 0, lastBreak = lineOffset;
        boolean firstBreak = true;
        int indent = getIndent();
        // Width of the leading indent tabs, added for each segment after the first since
        // continuation lines get the same tabs.
        int prefixLength = indent > 0 ? gc.textExtent(lineText.substring(0, indent)).x : 0;
        for (lastPos = 0, pos = lineIterator.first(); pos != BreakIterator.DONE; lastPos = pos) {

          while (pos != BreakIterator.DONE
              && ((firstBreak ? 0 : prefixLength) + gc.textExtent(lineText.substring(start, pos)).x <= maxWidth)) {
            lastPos = pos;
            pos = lineIterator.next();
          }
          // When the segment up to the next break already does not fit, the iterator moves one
          // break further and the line is broken at lastPos; reaching the end stops wrapping.
          if (pos == lastPos) {
            pos = lineIterator.next();
            if (pos == BreakIterator.DONE) {
              break;
            }
          }
          // No break is inserted at position 0, which would only add an empty line.
          if (lastPos > 0) {
            int breakIndex = lineOffset + delta + lastPos;
            int beforeBreak = buffer.length();
            buffer.insert(breakIndex, LINE_SEPARATOR);
            firstBreak = false;
            column = 1;
            lastBreak = breakIndex + LINE_SEPARATOR.length();
            // column is reset just before, so writeIndent inserts the current indent tabs right
            // after the separator.
            writeIndent(breakIndex + LINE_SEPARATOR.length());
            // Length of the separator plus tabs, the shift applied to later ranges and style
            // offsets.
            int localDelta = buffer.length() - beforeBreak;
            updateStyleRanges(breakIndex, localDelta);
            delta += localDelta;
            start = lastPos;
          }
        }
        lineOffset = lastBreak;
      }
    }
  }

  /**
   * Open styles starting at or after breakIndex shift by delta, walking down the stack until one
   * starts earlier. Closed ranges straddling breakIndex are split, the tail moved past the
   * insertion, and ranges at or after it shifted, e.g. start 10 length 10 split at 15 with delta 2
   * gives 10 length 5 and 17 length 5.
   */
  private void updateStyleRanges(int breakIndex, int delta) {
    if (style != null) {
      Style cursor = style;
      while (cursor != null && cursor.getOffset() >= breakIndex) {
        cursor.setOffset(cursor.getOffset() + delta);
        cursor = cursor.getNext();
      }
    }

    List<StyleRange> toAdd = null;
    for (Iterator<StyleRange> i = styleRanges.iterator(); i.hasNext();) {
      StyleRange cursor = i.next();
      if (cursor.start <= breakIndex && breakIndex < cursor.start + cursor.length) {
        int lastLength = cursor.length;
        cursor.length = breakIndex - cursor.start;
        if (toAdd == null) {
          toAdd = new ArrayList<StyleRange>();
        }
        StyleRange newStyle = (StyleRange) cursor.clone();
        newStyle.start = cursor.start + cursor.length + delta;
        newStyle.length = lastLength - cursor.length;
        toAdd.add(newStyle);
      } else if (cursor.start >= breakIndex) {
        cursor.start += delta;
      }
    }

    // Pieces are added after the loop because the list cannot change while it is iterated.
    if (toAdd != null) {
      for (Iterator<StyleRange> i = toAdd.iterator(); i.hasNext();) {
        styleRanges.add(i.next());
      }
    }
  }

  private void writeIndent() {
    writeIndent(buffer.length());
  }

  private void writeIndent(int index) {
    // Tabs go in only at the start of a line; each adds 2 to column.
    if (column == 1 && style != null) {
      int indent = style.getIndent();
      while (indent > 0) {
        buffer.insert(index++, '\t');
        indent--;
        column += 2;
      }
    }
  }

  /**
   * Signal the presenter that start of a bold style is encountered.
   */
  protected void startBold() {
    // Closes the enclosing style's part written so far without popping it, then pushes a copy with
    // BOLD added starting at the buffer end; the other start methods follow the same pattern.
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle() | SWT.BOLD,
              style.getStrikeout(), style.getUnderline(), style.getIndent(),
              style.getPreformatted(), buffer.length(), style);
    } else {
      style =
          new Style(null, null, SWT.BOLD, false, false, 0, false, buffer.length(),
              null);
    }
  }

  /**
   * Signal the presenter that start of a colored section is encountered.
   *
   * @param foreground is the foreground color to use, may be <code>null</code>.
   * @param background is the background color to use, may be <code>null</code>.
   */
  protected void startColor(Color foreground, Color background) {
    // Both colors come from the arguments rather than being inherited; font style, strike,
    // underline, indent and preformatted are inherited.
    if (style != null) {
      applyStyle(false);
      style =
          new Style(foreground, background, style.getStyle(), style.getStrikeout(), style
              .getUnderline(), style.getIndent(), style.getPreformatted(), buffer.length(), style);
    } else {
      style =
          new Style(foreground, background, SWT.NORMAL, false, false, 0, false, buffer
              .length(), null);
    }
  }

  /**
   * Signal the presenter that start of a colored section is encountered.
   *
   * @param foreground is the foreground color to use, may be <code>null</code>.
   */
  protected void startFont(Color foreground) {
    // Only the foreground is replaced; the background is inherited.
    if (style != null) {
      applyStyle(false);
      style =
          new Style(foreground, style.getBackground(), style.getStyle(), style.getStrikeout(),
              style.getUnderline(), style.getIndent(), style.getPreformatted(), buffer.length(),
              style);
    } else {
      style =
          new Style(foreground, null, SWT.NORMAL, false, false, 0, false, buffer.length(),
              null);
    }
  }

  /**
   * Signal the presenter that start of an indented section is encountered.
   */
  protected void startIndent() {
    // Each nesting level adds one tab at line starts.
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle(), style
              .getStrikeout(), style.getUnderline(), style.getIndent() + 1,
              style.getPreformatted(), buffer.length(), style);
    } else {
      style =
          new Style(null, null, SWT.NORMAL, false, false, 1, false, buffer.length(),
              null);
    }
  }

  /**
   * Signal the presenter that start of an underlined section is encountered.
   */
  protected void startUnderline() {
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle(), style
              .getStrikeout(), true, style.getIndent(), style.getPreformatted(),
              buffer.length(), style);
    } else {
      style =
          new Style(null, null, SWT.NORMAL, false, true, 0, false, buffer.length(),
              null);
    }
  }

  /**
   * Signal the presenter that start of an italic style is encountered.
   */
  protected void startItalic() {
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle()
              | SWT.ITALIC, style.getStrikeout(), style.getUnderline(), style.getIndent(), style
              .getPreformatted(), buffer.length(), style);
    } else {
      style =
          new Style(null, null, SWT.ITALIC, false, false, 0, false, buffer.length(),
              null);
    }
  }

  /**
   * Start of a styled span.
   *
   * @param styleAttr is the encountered span style attribute.
   */
  protected void startSpan(String styleAttr) {
    // Starts from the enclosing colors and font style and applies color, background-color or
    // background, italic font-style and bold font-weight declarations; others, and entries with no
    // name before the colon, are ignored. Bold and italic can only be added, never cleared.
    Color foreground = null;
    Color background = null;
    int fontStyle = 0;
    if (style != null) {
      foreground = style.getForeground();
      background = style.getBackground();
      fontStyle = style.getStyle();
    }
    if (styleAttr != null) {
      StringTokenizer tk = new StringTokenizer(styleAttr, ";");
      while (tk.hasMoreTokens()) {
        String def = tk.nextToken().trim();
        int sep = def.indexOf(":");
        if (sep > 0) {
          String name = def.substring(0, sep).trim();
          String value = def.substring(sep + 1).trim();
          if ("color".equalsIgnoreCase(name)) {
            foreground = colors.getColor(value);
          } else if ("background-color".equalsIgnoreCase(name)
              || "background".equalsIgnoreCase(name)) {
            background = colors.getColor(value);
          } else if ("font-style".equalsIgnoreCase(name)) {
            if ("italic".equalsIgnoreCase(value)) {
              fontStyle |= SWT.ITALIC;
            }
          } else if ("font-weight".equalsIgnoreCase(name)) {
            if ("bold".equalsIgnoreCase(value)) {
              fontStyle |= SWT.BOLD;
            }
          }
        }
      }
      // With no enclosing style the span starts with no strike, underline or indent.
      if (style == null) {
        style =
            new Style(foreground, background, fontStyle, false, false, 0, false, buffer
                .length(), null);
      } else {
        applyStyle(false);
        style =
            new Style(foreground, background, fontStyle, style.getStrikeout(), style
                .getUnderline(), style.getIndent(), style.getPreformatted(),
                buffer.length(), style);
      }
    }
  }

  /**
   * Signal the presenter that start of an striked out section is encountered.
   */
  protected void startStrike() {
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle(), true,
              style.getUnderline(), style.getIndent(), style.getPreformatted(),
              buffer.length(), style);
    } else {
      style =
          new Style(null, null, SWT.NORMAL, true, false, 0, false, buffer.length(), null);
    }
  }

  /**
   * Signal the presenter that start of a preformatted section is encountered.
   */
  protected void startPreformatted() {
    // Preformatted text keeps its whitespace and line feeds in writeText.
    if (style != null) {
      applyStyle(false);
      style =
          new Style(style.getForeground(), style.getBackground(), style.getStyle(), style
              .getStrikeout(), style.getUnderline(), style.getIndent(), true, buffer
              .length(), style);
    } else {
      style =
          new Style(null, null, SWT.NORMAL, false, false, 0, true, buffer.length(),
              null);
    }
  }

  /**
   * Signal the presenter that end of a section is encountered.
   */
  protected void applyStyle() {
    applyStyle(true);
  }

  /**
   * Records the span from the style's offset to the buffer end, skipping empty spans. On pop the
   * style below restarts at the buffer end, so text is not styled twice, e.g. bold a, then
   * bold-italic b, then bold c gives three separate ranges.
   */
  protected void applyStyle(boolean pop) {
    if (style != null) {
      int length = buffer.length() - style.getOffset();
      if (length > 0) {
        StyleRange styleRange =
            new StyleRange(style.getOffset(), length, style.getForeground(), style
                .getBackground(), style.getStyle());
        styleRange.strikeout = style.strikeout;
        styleRange.underline = style.underline;
        styleRanges.add(styleRange);
      }
      if (pop) {
        style = style.getNext();
        if (style != null) {
          style.setOffset(buffer.length());
        }
      }
    }
  }

  /**
   * May be more than one character, which is why breakLine measures the inserted length.
   */
  private final static String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * Internal classes used to partition the text being written into characters sequences of uniform
   * styles.
   */
  protected final static class Style {

    /**
     * Constructor for Style.
     */
    public Style(Color foreground, Color background, int style, boolean strikeout,
        boolean underline, int indent, boolean preformatted, int offset, Style next) {
      this.foreground = foreground;
      this.background = background;
      this.style = style;
      this.offset = offset;
      this.strikeout = strikeout;
      this.underline = underline;
      this.indent = indent;
      this.preformatted = preformatted;
      this.next = next;
    }

    public Color getBackground() {
      return background;
    }

    public Color getForeground() {
      return foreground;
    }

    public Style getNext() {
      return next;
    }

    public int getOffset() {
      return offset;
    }

    public void setOffset(int offset) {
      this.offset = offset;
    }

    public int getStyle() {
      return style;
    }

    public boolean getStrikeout() {
      return strikeout;
    }

    public boolean getUnderline() {
      return underline;
    }

    public int getIndent() {
      return indent;
    }

    public boolean getPreformatted() {
      return preformatted;
    }

    /**
     * Enclosing style, restored when this one is popped.
     */
    private Style next;
    private Color foreground;
    private Color background;
    /**
     * SWT font style bits such as BOLD and ITALIC.
     */
    private int style;
    /**
     * Buffer index where this style's current span begins; moved by applyStyle and
     * updateStyleRanges.
     */
    private int offset;
    private boolean strikeout;
    private boolean underline;
    private int indent;
    private boolean preformatted;
  }

}
