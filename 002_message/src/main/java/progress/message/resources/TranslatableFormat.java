package progress.message.resources;

import java.text.MessageFormat;

/** Represents a translatable format */
public class TranslatableFormat {

  MessageFormat messageFormat;

  Object[] sampleArgs;

  String description;

  double maxLength;

  String errNumber;

  boolean translatable;

  /** Constructor */
  public TranslatableFormat(String patternString, Object[] arguments,
                            String description, double factor,
                            String errNumber, boolean translatable) {
    // The pattern is parsed once, here. A malformed pattern throws IllegalArgumentException now
    // rather than at format time.
    messageFormat = new MessageFormat(patternString);
    // The sample arguments are kept by reference.
    this.sampleArgs = arguments;
    // description and errNumber must be non-null here, because new String throws on null. The
    // setters store null as given.
    this.description = new String(description);
    maxLength = factor;
    this.errNumber = new String(errNumber);
    this.translatable = translatable;
  }

  /** Returns a description string */
  public String getDescription() {
    return description;
  }

  /** Returns error number */
  public String getErrNumber() {
    return errNumber;
  }

  /** Returns the max expansion factor */
  public double getMaxLength() {
    return maxLength;
  }

  /** Returns the format */
  public MessageFormat getMessageFormat() {
    return messageFormat;
  }

  /** Returns an array of sample arguments */
  public Object[] getSampleArgs() {
    return sampleArgs;
  }

  /** Returns the pattern string */
  public String getString() {
    // The pattern is rebuilt by toPattern, so its quoting can differ from the string first passed
    // in.
    return messageFormat.toPattern();
  }

  /** Returns if the message is translatable */
  public boolean getTranslatable() {
    return translatable;
  }

  /** Sets the description string */
  public void setDescription(String description) {
    this.description = description;
  }

  /** Sets the error number string */
  public void setErrNumber(String errNumber) {
    this.errNumber = errNumber;
  }

  /** Sets the max expansion factor for this constant */
  public void setMaxLength(double maxLength) {
    this.maxLength = maxLength;
  }

  /** Sets the message format pattern */
  public void setMessageFormat(String patternString) {
    messageFormat = new MessageFormat(patternString);
  }

  /** Sets the sample arguments */
  public void setSampleArgs(Object[] sampleArgs) {
    this.sampleArgs = sampleArgs;
  }

  /** Sets the translatable flag */
  public void setTranslatable(boolean translatable) {
    this.translatable = translatable;
  }
}
