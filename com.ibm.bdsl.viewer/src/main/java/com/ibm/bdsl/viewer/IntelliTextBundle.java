package com.ibm.bdsl.viewer;

import ilog.rules.brl.util.IlrBRLLog;
import ilog.rules.shared.util.IlrAssert;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * Provides access to common resources and services of the IntelliText plugin, like colors, images and resourcebundle.
 * 
 */
public class IntelliTextBundle {
  
  /** The singleton. */
  private static IntelliTextBundle singleton;
  
  /** The locale of the bundle. */
  private Locale locale;
  
  /** The color provider. */
  private ColorProvider colorProvider = null;
  
  /** The resource bundle. */
  private ResourceBundle bundle = null;
  
  /** 
   * Returns the activator singleton.
   * 
   * @return the singleton
   */
  public static IntelliTextBundle getDefault() {
    return singleton;
  }
  
  /**
   * Called by the activator when this plugin is started.
   * Do not need to override this method, or do it as long as the super class method is called.
   */ 
  public void start(Locale locale) {
    this.locale = locale;
    // getBundle throws MissingResourceException if no matching messages bundle exists, and
    // singleton then stays unset.
    this.bundle = ResourceBundle.getBundle("com.ibm.bdsl.viewer.text.i18n.messages", locale);    
    singleton = this;
  }  

  public Locale getLocale() {
    return locale;
  }
  
  /**
   * Returns the string in the default bundle. The default bundle used is the one specified by the <tt>locale</tt> property.
   * 
   * @param key the key.
   * @return the message or the <tt>key</tt>.
   */
  public String getString(String key) {
    // Returns the key only before start(); a key missing from a loaded bundle throws
    // MissingResourceException.
    return bundle != null ? bundle.getString(key) : key;
  }
  
  /**
   * Returns the string in the default bundle. The default bundle used is the one specified by the <tt>locale</tt> property.
   * 
   * @param key the key.
   * @param args the arguments in the message.
   * @return the message.
   */ 
  public String getString(String key, Object[] args) {
    String msg = null;
    try {
      // Any failure, including a missing key or a bad pattern, yields null instead of an
      // exception.
      msg = MessageFormat.format(getString(key), args);
    } catch (Exception e) {
      msg = null;
    }
    return msg;
  }
  
  /**
   * @return the color provider.
   */
  public ColorProvider getColorProvider() {
    // Created on first use. Its constructor allocates colors on Display.getCurrent(), so the first
    // call must come from the UI thread.
    if (colorProvider == null) {
      colorProvider = new ColorProvider();
    }
    return colorProvider;
  } 
 
  /**
   * Returns a color instance
   */
  public Color getColor(RGB rgb) {
    return getColorProvider().getColor(rgb);
  }
  
  /**
   * Returns a color instance
   */
  public Color getColor(int rgb) {
    return getColorProvider().getColor(rgb);
  }
  
  /**
   * Returns a color instance
   */
  public Color getColor(String s) {
    return getColorProvider().getColor(s);
  }

  /**
   * Returns a brighter color of a color.
   * 
   * @return the brighter color.
   */
  public Color brighter(Color color) {
    return brighter(color, 0.7);
  }

  /**
   * Returns a brighter color of a color with a contraction factor.
   * <li> A factor of 1.0 returns the exact same color.
   * <li> A factor of 0.5 returns the color twice as light.
   * @return the brighter color.
   */
  public Color brighter(Color color, double factor) {
    IlrAssert.isTrue(factor > 0 && factor <= 1.0);
    // Each channel is divided by the factor and capped at 255, e.g. 0.7 turns 100 into 142 and 200
    // into 255. Black stays black.
    return getColor(new RGB(Math.min((int) (color.getRed() / factor),  255), Math.min((int) (color.getGreen() / factor), 255), Math.min((int) (color.getBlue() / factor), 255)));
  }
  
  /**
   * @return a darker color.
   */  
  public Color darker(Color color) {
    return darker(color, 0.7);
  }
  
  /**
   * Returns a darker color of a color with a contraction factor.
   * <li> A factor of 1.0 returns the exact same color.
   * <li> A factor of 0.5 returns the color twice as dark.
   * @return the darker color.
   */
  public Color darker(Color color, double factor) {
    IlrAssert.isTrue(factor > 0 && factor <= 1.0);
    // Each channel is multiplied by the factor and truncated, e.g. 0.7 turns 200 into 140.
    return getColor(new RGB(Math.max((int) (color.getRed() * factor),  0), Math.max((int) (color.getGreen() * factor), 0), Math.max((int) (color.getBlue() * factor), 0)));
  }

  /**
   * Retrieves an image descriptor from the class loader, assumes a gif extension. 
   * Returns null if not found.
   */
  public ImageDescriptor getImageDescriptor(String name) {
    ImageDescriptor id = null;
    // The name is a resource path without extension, resolved through the class loader of
    // IntelliTextEnvironment.
    URL url = IntelliTextEnvironment.class.getClassLoader().getResource(name + ".gif");
    if (url != null) {
      id = ImageDescriptor.createFromURL(url);
    }
    return id;
  }

  /**
   * Creates an image from the class loader, assumes a gif extension.
   */
  public Image getImage(String name) {
    ImageDescriptor id = getImageDescriptor(name);
    // Each call creates a new Image that the caller must dispose.
    return id != null ? id.createImage() : null;
  }
  
  /**
   * Logs a message.
   * 
   * @param msg the message to log.
   */
  public void logErrorMessage(String msg) {
    IlrBRLLog.getDefaultLogger().addError(msg);
  }
  
  /**
   * Logs a message and throwable.
   * 
   * @param msg the message to log.
   * @param exc the exception.
   */
  public void log(String msg, Throwable exc) {
    IlrBRLLog.getDefaultLogger().addError(msg, exc);
  }
  
  /**
   * Logs a throwable.
   * 
   * @param exc the exception.
   */
  public void log(Throwable exc) {
    IlrBRLLog.getDefaultLogger().addError(exc);
  }
   
  /**
   * Stops the behaviour of this bundle.
   */
  public void stop() {
    singleton = null;
    if (colorProvider != null) {
      // Disposes every Color handed out by this bundle, so those colors become unusable after
      // stop.
      colorProvider.dispose();
    }
    locale = null;
  }
  
}
