/*
 * Resource bundle base whose lookups unwrap the holder stored under a key. getTranObject returns a
 * String, MessageFormat, ChoiceFormat or built object, while getTranString reduces each holder to
 * a String. When an object cannot be created, both print the message and return null.
 */
package progress.message.resources;

import java.util.ListResourceBundle;

public abstract class ProgressResources extends ListResourceBundle {

  double ratio = 1.0d;

  /** Returns an instance of the object of the given key */
  public Object getTranObject(String key) {
    Object resource = null;
    try {
      // A missing key is not caught here, so it still surfaces as ResourceBundle's
      // MissingResourceException.
      resource = getObject(key);
    }
    catch (CannotCreateResourceException e) {
      System.out.println(e.getMessage());
      return null;
    }
    // The match is on exact class names, so a subclass of a holder falls into the last branch and
    // its cast to TranslatableObject throws ClassCastException.
    String type = resource.getClass().getName();
    if (type.equals("progress.message.resources.TranslatableString")) {
      return ((TranslatableString) resource).getString();
    }
    else if (type.equals("progress.message.resources.TranslatableFormat")) {
      return ((TranslatableFormat) resource).getMessageFormat();
    }
    else if (type.equals("progress.message.resources.TranslatableChoice")) {
      return ((TranslatableChoice) resource).getChoice();
    }
    else {
      try {
        // TranslatableObject returns its held object or builds one by reflection from its class
        // name and arguments.
        return ((TranslatableObject) resource).getObject();
      }
      catch (CannotCreateResourceException e) {
        System.out.println(e.getMessage());
        return null;
      }
    }
  }

  /** Returns the translated string of the given key */
  public String getTranString(String key) {
    Object resource = null;
    try {
      resource = getObject(key);
    }
    catch (CannotCreateResourceException e) {
      System.out.println(e.getMessage());
      return null;
    }
    String type = resource.getClass().getName();
    if (type.equals("progress.message.resources.TranslatableString")) {
      return ((TranslatableString) resource).getString();
    }
    else if (type.equals("progress.message.resources.TranslatableFormat")) {
      // This returns the raw pattern; no arguments are filled in.
      return ((TranslatableFormat) resource).getString();
    }
    else if (type.equals("progress.message.resources.TranslatableChoice")) {
      return ((TranslatableChoice) resource).getChoice().toPattern();
    }
    else {
      try {
        // A Checkbox gives its label; anything else gives toString.
        return ((TranslatableObject) resource).getString();
      }
      catch (CannotCreateResourceException e) {
        System.out.println(e.getMessage());
        return null;
      }
    }
  }
}
