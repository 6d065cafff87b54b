package com.ibm.bdsl.viewer;

import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.shared.util.IlrAssert;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Manages style information for an IntelliText editor.
 */
public class StyleManager {

  /**
   * Manages a text style.
   */
  public static class Style {
    
    public final String name;
    public Color foreground;
    public Color background;
    public int fontStyle;
    public boolean underline;
    public Image image;
    
    public Style(String name) {
      this.fontStyle = SWT.NONE;
      IlrAssert.isNotNull(name);
      this.name = name;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object rhs) {
      // The cast picks the Style overload, so two styles are equal by their visual attributes
      // alone and the name is not compared.
      if ((rhs instanceof Style) && equals((Style) rhs)) {
        return true;
      }
      return false;
    }
    
    /**
     * Compares two colors.
     * @param c1 a first color
     * @param c2 a second color
     * @return a Boolean value indicating whether the two colors are equal
     */
    public boolean equals(Color c1, Color c2) {
      if ((c1 == null) && (c2 == null)) {
        return true;
      }
      // When c1 is null and c2 is not, the result is false; colors are compared with equals, not
      // by identity.
      if ((c1 != null) && c1.equals(c2)) {
        return true;
      }
      return false;
    }
    
    /**
     * Compares a style with the current styled surface.
     * @param rhs a styled surface
     * @return a Boolean value indicating whether the current styles represent the given styled surface
     */
    public boolean equals(Style rhs) {
      if (equals(foreground, rhs.foreground) &&
          equals(background, rhs.background) &&
          (fontStyle == rhs.fontStyle) &&
          (underline == rhs.underline) &&
          (image == rhs.image)) {
        return true;
      }
      return false;
    }
    
  }
  
  /**
   * The default style.
   */
  public static final Style DEFAULT_STYLE = new Style("default");
  
  /**
   * The type of the editor using these styles.
   */
  private final String editorType;
  
  /**
   * The definition that acts as a support to retrieve style preference properties.
   */
  private final IlrBRLDefinition definition;
  
  /**
   * The table of styles used in the given editor.
   */
  private HashMap<String, Style> styles;
  
  /**
   * The style used to represent place holder.
   */
  private Style placeHolder;
  
  /**
   * The style used to represent the frozen words and paragraphs.
   */
  private Style frozen;
  
  /**
   * The style used to represent the comments.
   */
  private Style comment;
  
  /**
   * Creates a style manager for the given editor type and definition.
   * @param editorType the type of the editor
   * @param definition the preferences for the new style manager
   */
  public StyleManager(String editorType, IlrBRLDefinition definition) {
    // Both arguments are required because every property key is built from the editor type and
    // read from the definition.
    IlrAssert.isTrue((editorType != null) && (definition != null));
    this.editorType = editorType;
    this.definition = definition;
    initializeStyles();
  }
  
  /**
   * Returns the editor type.
   * @return a string representing the editor type
   */
  public final String getEditorType() {
    return editorType;
  }
  
  /**
   * Returns the definition used to load styles.
   * @return a non-null IlrBRLDefinition
   */
  public final IlrBRLDefinition getDefinition() {
    return definition;
  }
  
  /**
   * Initializes the style table from the definition properties, using default values where missing.
   */
  protected void initializeStyles() {
    // The styles property is a list of names separated by commas or spaces, for example "keyword,
    // value"; each name is read under the prefix "<editorType>.style.<name>.".
    String styles = definition.getGlobalProperty(editorType + ".styles");
    if ((styles != null) && (styles.length() > 0)) {
      StringTokenizer tokenizer = new StringTokenizer(styles,", ");
      while (tokenizer.hasMoreTokens()) {
        String styleName = tokenizer.nextToken();
        initializeStyle(styleName);
      }
    }
    // The three built-in styles only get their hard-coded defaults when the definition does not
    // declare a style of the same name, so a declared style fully replaces the default and is not
    // merged with it.
    placeHolder = getStyle("placeHolder");
    if (placeHolder == null) {
      placeHolder = new Style("placeHolder");
      // The fallback placeholder and frozen styles share a grey italic look; comments use a green
      // italic look.
      placeHolder.foreground = IntelliTextBundle.getDefault().getColor(0x808080);
      placeHolder.fontStyle = SWT.ITALIC;
    }
    frozen = getStyle("frozen");
    if (frozen == null) {
      frozen = new Style("frozen");
      frozen.foreground = IntelliTextBundle.getDefault().getColor(0x808080);
      frozen.fontStyle = SWT.ITALIC;
    }
    comment = getStyle("comment");
    if (comment == null) {
      comment = new Style("comment");
      comment.foreground = IntelliTextBundle.getDefault().getColor(0x3F7F5F);
      comment.fontStyle = SWT.ITALIC;
    }
    // Registered last, so a declared style named "default" is replaced here by the shared
    // DEFAULT_STYLE.
    registerStyle(DEFAULT_STYLE);
  }
  
  /**
   * Initializes the style with the given name.
   * @param styleName the name of the style to initialize
   */
  protected void initializeStyle(String styleName) {
    Style style = new Style(styleName);
    String prefix = editorType + ".style." + styleName + '.';
    String foreground = definition.getGlobalProperty(prefix + "foreground");
    if (foreground != null) {
      style.foreground = IntelliTextBundle.getDefault().getColor(foreground);
    }
    String background = definition.getGlobalProperty(prefix + "background");
    if (background != null) {
      style.background = IntelliTextBundle.getDefault().getColor(background);
    }
    // These properties are read as Boolean objects through the typed lookup; a missing property
    // leaves the attribute unchanged.
    Object italic = definition.getGlobalProperty(prefix + "italic", 2);
    if ((italic != null) && ((Boolean) italic).booleanValue()) {
      style.fontStyle |= SWT.ITALIC;
    }
    Object bold = definition.getGlobalProperty(prefix + "bold", 2);
    if ((bold != null) && ((Boolean) bold).booleanValue()) {
      style.fontStyle |= SWT.BOLD;
    }
    Object underline = definition.getGlobalProperty(prefix + "underline", 2);
    if (underline != null) {
      style.underline = ((Boolean) underline).booleanValue();
    }
    String image = definition.getGlobalProperty(prefix + "image");
    if (image != null) {
      style.image = IntelliTextBundle.getDefault().getImage(image);
    }
    // A style with a name that is already registered replaces the earlier one.
    registerStyle(style);
  }
  
  /**
   * Registers a style in the table.
   * @param style the style to register
   * @return the previous style associated with the same name or <code>null</code>
   */
  public Style registerStyle(Style style) {
    IlrAssert.isNotNull(style);
    // The table is created lazily, so getStyle must handle a null table.
    if (styles == null) {
      styles = new HashMap<String, Style>();
    }
    return styles.put(style.name, style);
  }
  
  /**
   * Finds the style associated with the given name.
   * @param name the style name to find
   * @return the style associated with the name or null if none
   */
  public Style getStyle(String name) {
    IlrAssert.isNotNull(name);
    return (styles != null) ? styles.get(name) : null;
  }
  
  /**
   * Returns the style used to represent place holder text.
   * @return the place holder style.
   */
  public Style getPlaceHolderStyle() {
    return placeHolder;
  }
  
  /**
   * Returns the style used to represent frozen text.
   * @return the frozen style
   */
  public Style getFrozenStyle() {
    return frozen;
  }
  
  /**
   * Returns the style used to represent comments.
   * @return the comment style
   */
  public Style getCommentStyle() {
    return comment;
  }
  
  /**
   * Creates a new style range for the given range and style.
   * @param start the start of the range
   * @param length the length of the range
   * @param styleName the name of the style for this range
   * @return a style range
   */
  public StyleRange createStyleRange(int start, int length, String styleName) {
    Style style = getStyle(styleName);
    if (style == null) {
      // An unknown style name falls back to the default style instead of failing.
      style = DEFAULT_STYLE;
    }
    return createStyleRange(start, length, style);
  }
  
  /**
   * Creates a new style range for the given range and style.
   * @param start the start of the range
   * @param length the length of the range
   * @param style the style for this range
   * @return a style range
   */
  public StyleRange createStyleRange(int start, int length, Style style) {
    // The underline and image attributes are not copied into the StyleRange; only colors and font
    // style are.
    return new StyleRange(start, length, style.foreground, style.background, style.fontStyle);
  }
  
}
