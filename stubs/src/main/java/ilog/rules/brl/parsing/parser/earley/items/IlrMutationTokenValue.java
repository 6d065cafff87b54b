package ilog.rules.brl.parsing.parser.earley.items;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A token of the text that stands where another one is expected. */
public class IlrMutationTokenValue extends IlrEarleyTokenValue {
  private final String expected;

  public IlrMutationTokenValue(int offset, int length, String text, String expected) {
    super(offset, length, text);
    this.expected = expected;
  }

  public Object getExpectedValue() {
    return expected;
  }
}
