package ilog.rules.brl.editor;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An editor made of an SWT composite. */
public interface IlrSWTEditorComposite {
  class Dimension {
    public int width;
    public int height;

    public Dimension(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /** Creates the content in a parent composite. */
  void createContent(Object parent);

  Dimension getPreferredSize();

  boolean isLocked();

  void setFocus();
}
