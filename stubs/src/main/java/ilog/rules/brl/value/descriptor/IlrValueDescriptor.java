package ilog.rules.brl.value.descriptor;

import ilog.rules.brl.brldf.IlrBRLDefinition;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Describes the values of a basic type and writes them as rule text. */
public class IlrValueDescriptor {
  private final String type;

  public IlrValueDescriptor(String type) {
    this.type = type;
  }

  /** The rule text of a value: a date or a string between double quotes; empty for no value. */
  public String getLocalizedText(Object value, IlrBRLDefinition definition) {
    if (value == null)
      return "";
    switch (type) {
    case "date":
      return "\"" + new SimpleDateFormat(definition.getDateFormat()).format((Date) value) + "\"";
    case "string":
      return "\"" + value + "\"";
    default:
      return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
  }
}
