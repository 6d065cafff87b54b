/*
 * Date editor fixed to UNIVERSAL format, which DateValueEditor treats like FULL: a calendar plus a
 * time control.
 */
package com.ibm.bdsl.viewer.value.editor;

import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

public class UniversalDateValueEditor extends DateValueEditor {
    public UniversalDateValueEditor(IlrValueDescriptor valueDescriptor) {
        super(valueDescriptor, Format.UNIVERSAL);
    }
}
