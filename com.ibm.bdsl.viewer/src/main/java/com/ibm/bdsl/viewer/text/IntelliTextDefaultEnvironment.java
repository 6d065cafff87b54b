/*
 * Supplies fixed default settings for the text environment. The preference store and dialog
 * settings are created on first request and then reused, so every later call returns the same
 * object. Every other getter returns a constant: no images, a tab width of 2, an expanded level of
 * -1 and no category order.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferencesHelper;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * A default implementation of {@link IntelliTextEnvironment}.
 */
public class IntelliTextDefaultEnvironment implements IntelliTextEnvironment
{
  private PreferenceStore preferenceStore = null;
  private IDialogSettings dialogSettings = null;

  /**
   * No-args constructor.
   */
  public IntelliTextDefaultEnvironment()
  {
    super();
  }

  /*
   * @see IntelliTextEnvironment#getPreferenceStore()
   */
  public IPreferenceStore getPreferenceStore()
  {
    // Created only once; the default preferences are filled in before the store is first returned,
    // so callers never see an empty store.
    if (preferenceStore == null)
    {
      preferenceStore = new PreferenceStore();
      IntelliTextPreferencesHelper.initializeDefaultPreferences(preferenceStore);
    }
    return preferenceStore;
  }

  /*
   * @see IntelliTextEnvironment#getDialogSettings()
   */
  public IDialogSettings getDialogSettings()
  {
    if (dialogSettings == null)
    {
      // The settings object is built with a null section name and is kept for later calls.
      dialogSettings = new DialogSettings(null);
    }
    return dialogSettings;
  }

  /*
   * @see IntelliTextEnvironment#getImage(String)
   */
  public Image getImage(String symbolicImageName)
  {
    // No images are provided for any symbolic name, so callers must handle a null result.
    return null;
  }

  /*
   * @see IntelliTextEnvironment#getTabWidth()
   */
  public int getTabWidth()
  {
    return 2;
  }

  /*
   * @see IntelliTextEnvironment#getContentAssistExpandedLevel()
   */
  public int getContentAssistExpandedLevel()
  {
    return -1;
  }

  /*
   * @see IntelliTextEnvironment#getContentAssistCategoriesOrder()
   */
  public String getContentAssistCategoriesOrder()
  {
    return null;
  }
}
