package ilog.rules.brl.value.editor;

import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Creates the value editor of a class name, through a class loader. */
public class IlrValueEditorFactory {
  public enum UIPlatform { SWT, AWT }

  public static IlrValueEditor findValueEditor(String name, IlrValueDescriptor descriptor, ClassLoader loader,
      UIPlatform platform) {
    try {
      Class<?> c = Class.forName(name, true, loader != null ? loader : IlrValueEditorFactory.class.getClassLoader());
      return (IlrValueEditor) c.getConstructor(IlrValueDescriptor.class).newInstance(descriptor);
    } catch (ReflectiveOperationException | ClassCastException e) {
      return null;
    }
  }
}
