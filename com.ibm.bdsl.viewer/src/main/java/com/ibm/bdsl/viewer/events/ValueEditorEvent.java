/*
 * Event whose source is a value editor; getValueEditor casts the source back to IValueEditor.
 */
package com.ibm.bdsl.viewer.events;

import com.ibm.bdsl.viewer.value.IValueEditor;

import java.util.EventObject;

public class ValueEditorEvent extends EventObject
{
	public ValueEditorEvent(IValueEditor valueEditor) {
		super(valueEditor);
	}
	
	public IValueEditor getValueEditor() {
		return (IValueEditor)getSource();
	}
}
