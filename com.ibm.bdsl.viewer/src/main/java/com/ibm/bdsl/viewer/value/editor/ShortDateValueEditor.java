/*
 * Date editor fixed to SHORT format: calendar only, so the applied Date takes its time of day from
 * the moment apply runs.
 */
package com.ibm.bdsl.viewer.value.editor;

import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

public class ShortDateValueEditor extends DateValueEditor {
    public ShortDateValueEditor(IlrValueDescriptor valueDescriptor) {
        super(valueDescriptor, Format.SHORT);
    }

}
