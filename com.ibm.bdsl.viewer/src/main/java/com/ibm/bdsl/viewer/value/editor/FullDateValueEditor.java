/*
 * Date editor fixed to FULL format: a calendar plus a time control, with hours, minutes and
 * seconds applied.
 */
package com.ibm.bdsl.viewer.value.editor;

import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

public class FullDateValueEditor extends DateValueEditor {
    public FullDateValueEditor(IlrValueDescriptor valueDescriptor) {
        super(valueDescriptor, Format.FULL);
    }
}
