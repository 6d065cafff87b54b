package ilog.rules.brl.structure.editor;

import ilog.rules.vocabulary.model.IlrSentence;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Creates the structure editor of a class name, with the node type, through a class loader. */
public class IlrStructureEditorFactory {
  public static IlrStructureEditor findStructureEditor(String key, String nodeType, ClassLoader loader) {
    try {
      Class<?> c = Class.forName(key, true, loader != null ? loader : IlrStructureEditorFactory.class.getClassLoader());
      return (IlrStructureEditor) c.getConstructor(String.class).newInstance(nodeType);
    } catch (ReflectiveOperationException | ClassCastException e) {
      return null;
    }
  }

  public static IlrSentenceEditor findSentenceEditor(String key, String nodeType, IlrSentence sentence, ClassLoader loader) {
    IlrStructureEditor editor = findStructureEditor(key, nodeType, loader);
    return editor instanceof IlrSentenceEditor ? (IlrSentenceEditor) editor : null;
  }
}
