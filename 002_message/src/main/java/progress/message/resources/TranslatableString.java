package progress.message.resources;

/** Represents a translatable String */
public class TranslatableString {

  String string;

  String description;

  double maxLength;

  String errNumber;

  boolean translatable;

  /** Constructor */
  public TranslatableString(String str, String description, double factor,
                            String errNumber, boolean translatable) {
    // str, description and errNumber must be non-null, because each is copied with new String. The
    // setters store values as given, including null.
    string = new String(str);
    this.description = new String(description);
    // factor is the maximum expansion factor allowed for a translation.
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

  /** Returns the translatable string */
  public String getString() {
    return string;
  }

  /** Returns true if translatable */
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

  /** Sets the translatable string */
  public void setString(String str) {
    // The string is stored without a copy.
    string = str;
  }

  /** Sets the translatable flag */
  public void setTranslatable(boolean translatable) {
    this.translatable = translatable;
  }
}
