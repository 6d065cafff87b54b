package ilog.rules.vocabulary.model;

import ilog.rules.vocabulary.model.event.IlrNotification;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A listener of vocabulary changes. */
public interface IlrListener {
  void notifyChanged(IlrNotification notification);
}
