/*
 * Hands out SWT colors and caches each one in a single map, so a color is created once and reused
 * until dispose frees them all. Colors can be looked up by RGB value, by one of the sixteen names
 * the constructor seeds, or by numeric text such as "0x800000". A color found through text is
 * stored under that text as well as under its RGB value.
 */
package com.ibm.bdsl.viewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorProvider implements ISharedTextColors {
  /**
   * Fixed RGB values for syntax categories; they are plain values, and a Color is only made when
   * one is passed to getColor.
   */
  public final static RGB MULTI_LINE_COMMENT = new RGB(0x80, 0x80, 0x80);
  public final static RGB SINGLE_LINE_COMMENT = new RGB(0x80, 0x80, 0x80);
  public final static RGB KEYWORD = new RGB(0x0, 0x0, 0x80);
  public final static RGB TYPE = new RGB(0x0, 0x0, 0x80);
  public final static RGB CONSTANT = new RGB(0x80, 0x0, 0x0);
  public final static RGB STRING = new RGB(0x0, 0x80, 0x0);
  public final static RGB DEFAULT = new RGB(0x0, 0x0, 0x0);
  public final static RGB NUMBER = new RGB(0x0, 0x0, 0xFF);
  public final static RGB VARIABLE = new RGB(0x66, 0x0E, 0x7A);

  public final static RGB PLACE_HOLDER = new RGB(0x80, 0x80, 0x80);

  /**
   * Keys are either RGB instances or Strings, so one Color can sit under several keys.
   */
  protected Map<Object, Color> fColorTable = new HashMap<Object, Color>(32);

  /**
   * Each named entry goes through getColor, so the same Color is also cached under its RGB key.
   */
  public ColorProvider() {
    fColorTable.put("white", getColor(new RGB(255, 255, 255)));
    fColorTable.put("black", getColor(new RGB(0, 0, 0)));
    fColorTable.put("red", getColor(new RGB(255, 0, 0)));
    fColorTable.put("darkred", getColor(new RGB(128, 0, 0)));
    fColorTable.put("green", getColor(new RGB(0, 255, 0)));
    fColorTable.put("darkgreen", getColor(new RGB(0, 128, 0)));
    fColorTable.put("yellow", getColor(new RGB(255, 255, 0)));
    fColorTable.put("darkyellow", getColor(new RGB(128, 128, 0)));
    fColorTable.put("blue", getColor(new RGB(0, 0, 255)));
    fColorTable.put("darkblue", getColor(new RGB(0, 0, 128)));
    fColorTable.put("magenta", getColor(new RGB(255, 0, 255)));
    fColorTable.put("darkmagenta", getColor(new RGB(128, 0, 128)));
    fColorTable.put("cyan", getColor(new RGB(0, 255, 255)));
    fColorTable.put("darkcyan", getColor(new RGB(0, 128, 128)));
    fColorTable.put("gray", getColor(new RGB(192, 192, 192)));
    fColorTable.put("darkgray", getColor(new RGB(128, 128, 128)));
  }

  public void dispose() {
    Iterator<Color> iterator = fColorTable.values().iterator();
    while (iterator.hasNext()) {
      Color color = iterator.next();
      // The check is needed because one Color can appear under more than one key and would
      // otherwise be disposed twice.
      if (!color.isDisposed())
        color.dispose();
    }
  }

  /*
   * @see ISharedTextColors#getColor(RGB)
   */
  public Color getColor(RGB rgb) {
    Color color = fColorTable.get(rgb);
    if (color == null) {
      // The color is made on the calling thread's display.
      color = new Color(Display.getCurrent(), rgb);
      fColorTable.put(rgb, color);
    }
    return color;
  }

  public Color getColor(int rgb) {
    // Splits a packed 0xRRGGBB int into its channels, e.g. 0x660E7A gives red 0x66, green 0x0E,
    // blue 0x7A.
    return getColor(new RGB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff,
        rgb & 0xff));
  }

  public Color getColor(String text) {
    if (text == null)
      return null;
    // first try to look it up by name.
    Color res = fColorTable.get(text);
    if (res != null)
      return res;
    try {
      // Integer.decode accepts "0x", "#" and octal prefixes, e.g. "#FF0000" decodes to 16711680,
      // which is red.
      int rgb = Integer.decode(text).intValue();
      // Caching under the text makes the next lookup of the same string a single map hit.
      fColorTable.put(text, res = getColor(rgb));
      return res;
    } catch (NumberFormatException ex) {
      // Unknown names and malformed numbers return null and are not cached.
      return null;
    }
  }
}
