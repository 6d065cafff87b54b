package ilog.rules.brl.structure.editor;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A structure editor of a sentence. */
public interface IlrSentenceEditor extends IlrStructureEditor {
}
