package progress.message.resources;

import java.text.ChoiceFormat;

/** Represents translatable choice data */
public class TranslatableChoice {

  ChoiceFormat choiceFormat;

  String description;

  boolean translatable;

  /** Constructor */
  public TranslatableChoice(double limits[], String formats[],
                            String description, boolean translatable) {
    // description must be non-null, because new String throws on null. setDescription stores null
    // as given.
    this.description = new String(description);
    this.translatable = translatable;
    // limits and formats must have the same length, or ChoiceFormat throws
    // IllegalArgumentException. Limits are expected in ascending order.
    choiceFormat = new ChoiceFormat(limits, formats);
  }

  /** Returns the choice format */
  public ChoiceFormat getChoice() {
    // The shared instance is returned, so a caller that changes it changes this resource.
    return choiceFormat;
  }

  /** Returns a description string */
  public String getDescription() {
    return description;
  }

  /** Returns true if translatable */
  public boolean getTranslatable() {
    return translatable;
  }

  /** Set the choice format */
  public void setChoiceFormat(double limits[], String formats[]) {
    choiceFormat = new ChoiceFormat(limits, formats);
  }

  /** Sets the description string */
  public void setDescription(String description) {
    this.description = description;
  }

  /** Sets the translatable flag */
  public void setTranslatable(boolean translatable) {
    this.translatable = translatable;
  }
}
