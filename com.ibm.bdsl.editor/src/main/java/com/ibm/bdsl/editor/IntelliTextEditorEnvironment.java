/*
 * Supplies the viewer layer's environment from this editor plug-in: preference store, dialog
 * settings and content-assist options come from IntelliTextPlugin, while tab width follows the
 * shared text-editor preferences.
 */
package com.ibm.bdsl.editor;

import com.ibm.bdsl.viewer.IntelliTextEnvironment;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;

public class IntelliTextEditorEnvironment implements IntelliTextEnvironment {

	public IPreferenceStore getPreferenceStore() {
		return IntelliTextPlugin.getDefault().getPreferenceStore();
	}

	public String getContentAssistCategoriesOrder() {
		// Null when the categories-order option was not set at class load.
		return IntelliTextPlugin.CONTENTASSIST_CATEGORIES_ORDER;
	}

	public int getContentAssistExpandedLevel() {
		// Fixed at class load; -1 when the expanded-level option is absent.
		return IntelliTextPlugin.CONTENTASSIST_EXPANDED_LEVEL;
	}

	public int getTabWidth() {
		// Read on each call, so changes to the general editor tab width apply here.
		return EditorsPlugin.getDefault().getPreferenceStore().getInt("tabWidth"); //$NON-NLS-1$
	}

	public IDialogSettings getDialogSettings() {
		return IntelliTextPlugin.getDefault().getDialogSettings();
	}

	public Image getImage(String name) {
		// TODO get the image
		return null;
	}

}
