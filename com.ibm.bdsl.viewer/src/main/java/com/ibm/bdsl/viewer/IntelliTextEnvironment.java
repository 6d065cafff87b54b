package com.ibm.bdsl.viewer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * Interface to enable access to the environment.
 * The IntelliText framework must depend on an override of this interface
 * that is true to the environment. And an instance must be set in the editor configuration.
 * 
 */
public interface IntelliTextEnvironment {
  
  /** Returns the preference store. */
  IPreferenceStore getPreferenceStore();
  
  /** Returns the expand level for the content assist. */
  int getContentAssistExpandedLevel();
  
  /** Returns the categories list used for the content assist. */
  String getContentAssistCategoriesOrder();
  
  /** The number of spaces of indentation for code. */
  int getTabWidth();
  
  /** The dialog settings. */
  IDialogSettings getDialogSettings();
  
  /** Returns an image from a file name. */
  Image getImage(String name);
  
  
}
