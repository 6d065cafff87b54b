/*
 * Callbacks told when a value editor stops or cancels editing.
 */
package com.ibm.bdsl.viewer.events;

import java.util.EventListener;

public interface ValueEditorListener extends EventListener
{
	void editingStopped(ValueEditorEvent event);
	void editingCanceled(ValueEditorEvent event);
}
