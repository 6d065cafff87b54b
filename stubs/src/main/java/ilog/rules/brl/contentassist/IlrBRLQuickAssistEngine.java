package ilog.rules.brl.contentassist;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerDescriptor;
import ilog.rules.brl.brldf.IlrBRLDefinitionHelper;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.shared.util.IlrStringUtil;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Turns each fixable marker at the invocation offset into a proposal that applies its fix. */
public class IlrBRLQuickAssistEngine {
  public IlrBRLQuickAssistEngine(IlrBRLDefinitionHelper helper) {
  }

  public IlrBRLQuickAssistProposal[] computeQuickAssistProposals(IlrBRLQuickAssistInvocationContext context) {
    List<IlrBRLQuickAssistProposal> res = new ArrayList<IlrBRLQuickAssistProposal>();
    if (context.getMarkers() != null)
      for (IlrBRLMarker marker : context.getMarkers()) {
        IlrBRLMarkerDescriptor fix = marker.getDescriptor();
        if (marker.isFixable()) {
          String label = fix.getReplacementText().length() == 0 ? "Remove '" + context.getSyntaxTree().getText()
            .substring(fix.getOffset(), fix.getOffset() + fix.getLength()) + "'" : fix.getLength() == 0
            ? "Insert '" + fix.getReplacementText().trim() + "'" : "Replace with '" + fix.getReplacementText() + "'";
          res.add(new IlrBRLQuickAssistProposal(new IlrBRLSemanticContext.Position(context.getOffset(), 0), label,
            IlrStringUtil.escape(marker.getMessage()), new IlrBRLQuickAssistTextUpdater[] { fix }));
        }
      }
    return res.toArray(new IlrBRLQuickAssistProposal[res.size()]);
  }
}
