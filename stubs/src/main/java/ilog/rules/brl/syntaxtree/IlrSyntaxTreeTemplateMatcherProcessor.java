package ilog.rules.brl.syntaxtree;

import ilog.rules.brl.IlrBRL;
import ilog.rules.brl.IlrBRLTemplateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. Matches each new tree against a reference template: a token of the new tree that stands
 * where a frozen region of the reference holds the same text is frozen too.
 */
public class IlrSyntaxTreeTemplateMatcherProcessor implements IlrBRL.SyntaxTreeProcessor {
  private final IlrSyntaxTree refAst;
  private final List<IlrBRLTemplateInfo> refInfos;
  private IlrSyntaxTree tree;
  private final List<IlrBRLTemplateInfo> infos = new ArrayList<IlrBRLTemplateInfo>();

  public IlrSyntaxTreeTemplateMatcherProcessor(IlrSyntaxTree refAst, List<IlrBRLTemplateInfo> refInfos) {
    this.refAst = refAst;
    this.refInfos = refInfos;
  }

  public void process(IlrSyntaxTree newTree) {
    tree = newTree;
    infos.clear();
    if (refInfos == null || refAst == null)
      return;
    for (IlrSyntaxTree.Iterator i = newTree.iterator(); i.hasNext();) {
      IlrSyntaxTree.Node node = i.nextNode();
      if (node.hasContents() && node.getOffset() >= 0)
        for (IlrBRLTemplateInfo info : refInfos) {
          int end = info.getOffset() + info.getLength();
          if (end <= refAst.getText().length()
              && refAst.getText().substring(info.getOffset(), end).contains(node.getContents())) {
            IlrSyntaxTree.setProperty(node, "frozen", Boolean.TRUE);
            infos.add(new IlrBRLTemplateInfo(node.getOffset(), node.getLength()));
            break;
          }
        }
    }
  }

  public IlrSyntaxTree getSyntaxTree() {
    return tree;
  }

  public List<IlrBRLTemplateInfo> getTemplateInfos() {
    return infos;
  }
}
