package ilog.rules.vocabulary.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A fact type: the roles that its sentences verbalize. The first role is the holder. */
public class IlrFactType {
  final List<IlrRole> roles = new ArrayList<IlrRole>();
  final List<IlrSentence> sentences = new ArrayList<IlrSentence>();

  public List getSentences() {
    return sentences;
  }

  public IlrRole getHolderRole() {
    return roles.isEmpty() ? null : roles.get(0);
  }

  public List<IlrRole> getRoles() {
    return roles;
  }
}
