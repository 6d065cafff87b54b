package ilog.rules.vocabulary.model.event;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A change of the vocabulary. */
public class IlrNotification {
}
