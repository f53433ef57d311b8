package progress.message.resources;

import java.awt.Checkbox;
import java.lang.reflect.Constructor;

/**
 * Represents translatable object data
 */
public class TranslatableObject {

  /** The name of the object's class */
  String className = null;

  /**
   * When set, getObject returns this instance and the class name and arguments are not used.
   */
  Object object = null;

  /** Arguments used to construct the object */
  Object[] args = null;

  /** Argument types */
  String[] argTypes = null;

  /** Translatable elements of the object */
  boolean[] translatableFlags = null;

  /** A description of the object */
  String description = null;

  /** The max factor allowed in the expansion of the object */
  double maxLength;

  /** Flag if this object is translatable */
  boolean translatable;

  /** Constructor of an object */
  public TranslatableObject(Object object, String description, double factor,
                            boolean translatable) {
    this.object = object;
    this.description = description;
    maxLength = factor;
    this.translatable = translatable;
  }

  /** Constructor of an object */
  public TranslatableObject(String className, Object[] arguments,
                            String description, double factor,
                            boolean translatable) {
    // className and description must be non-null. object stays null, so every getObject call
    // builds a new instance.
    this.className = new String(className);
    args = arguments;
    this.description = new String(description);
    maxLength = factor;
    this.translatable = translatable;
  }

  /** Constructor of an object */
  public TranslatableObject(String className, Object arguments[],
                            String argTypes[], String description,
                            double factor, boolean trans[]) {
    // This form records one translatable flag per element instead of a single flag.
    this.className = new String(className);
    this.args = arguments;
    this.argTypes = argTypes;
    this.description = new String(description);
    maxLength = factor;
    translatableFlags = trans;
  }

  /** Returns a description string */
  public String getDescription() {
    return description;
  }

  /** Gets the max expansion factor for this constant */
  public double getMaxLength() {
    return maxLength;
  }

  /**
   * Returns the object held by this resource; if there is none, instantiates
   * the named class with the constructor matching the argument types (or the
   * classes of the arguments) and returns the new instance
   */
  public Object getObject() throws CannotCreateResourceException {
    Class c = null;
    Constructor cnstr = null;
    Object instance = null;
    Class[] parameters = null;

    if (object != null)
      return object;

    try {
      // Uses the default class loader, so className must be a fully qualified name.
      c = Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new CannotCreateResourceException(className + ": Invalid class name for Resource");
    }

    // Explicit type names take precedence over deriving types from the arguments, which is what
    // allows primitive parameters. A name that is not a loadable class is tried as an uppercase
    // primitive keyword. For example {"java.lang.String", "INT"} resolves to (String, int).
    if (argTypes != null && argTypes.length > 0) {
      parameters = new Class[argTypes.length];
      for (int i = 0; i < argTypes.length; i++) {
        try {
          parameters[i] = Class.forName(argTypes[i]);
        }
        catch (ClassNotFoundException e) {
          if (argTypes[i].equals("BOOLEAN"))
            parameters[i] = boolean.class;
          else if (argTypes[i].equals("INT"))
            parameters[i] = int.class;
          else if (argTypes[i].equals("SHORT"))
            parameters[i] = short.class;
          else if (argTypes[i].equals("LONG"))
            parameters[i] = long.class;
          else if (argTypes[i].equals("FLOAT"))
            parameters[i] = float.class;
          else if (argTypes[i].equals("DOUBLE"))
            parameters[i] = double.class;
          else if (argTypes[i].equals("CHAR"))
            parameters[i] = char.class;
          else if (argTypes[i].equals("BYTE"))
            parameters[i] = byte.class;
          else if (argTypes[i].equals("VOID"))
            parameters[i] = void.class;
          else
            throw new CannotCreateResourceException(argTypes[i] + ": Invalid class name for Resource initializer");
        }
      }
    } // end of building the parameters special array
    else if (args != null && args.length > 0) // construct an array from the
    // resource initializers
    {
      // Without explicit types, the runtime class of each argument is used, and every argument
      // must be non-null. An Integer argument therefore only matches an Integer parameter, never
      // int or Number.
      parameters = new Class[args.length];
      for (int i = 0; i < args.length; i++)
        parameters[i] = args[i].getClass();
    }
    // With neither types nor arguments, parameters is null, which getConstructor treats as empty,
    // so the public no-argument constructor is chosen.
    cnstr = findConstructor(c, parameters);
    try {
      if (cnstr != null)
        instance = cnstr.newInstance(args);
      else
        instance = c.newInstance();
    }
    catch (Exception e) {
      // Any reflective failure, including an exception thrown by the constructor itself, is
      // reported only with the class name.
      throw new CannotCreateResourceException(className + ": Couldn't create instance of this resource");
    }
    return instance;
  }

  /** Find a valid constructor, if we find one return it */
  Constructor findConstructor(Class cls, Class[] parameters)
    throws CannotCreateResourceException {
    Constructor cnstr = null;
    try {
      // Only public constructors whose parameter types match exactly are found.
      cnstr = cls.getConstructor(parameters);
    }
    catch (NoSuchMethodException e) {
      throw new CannotCreateResourceException(className + ": Valid constructor could not be found for this class and its initializers");
    }
    return cnstr;
  }

  /** Returns a string of the object */
  public String getString() throws CannotCreateResourceException {
    Object instance = null;
    // Without a held object, each call builds a new instance.
    if (object == null)
      instance = getObject();
    else
      instance = object;

    if (instance.getClass().getName().equals("java.awt.Checkbox"))
      return ((Checkbox) instance).getLabel();
    else
      return instance.toString();
  }

  /** Returns an array with true values if the element is translatable */
  public boolean[] getTranslatable() {
    return translatableFlags;
  }

  /** Sets the description string */
  public void setDescription(String description) {
    this.description = description;
  }

  /** Sets the max expansion factor for this constant */
  public void setMaxLength(double maxLength) {
    this.maxLength = maxLength;
  }

  /** Sets the class name and the constructor arguments */
  public void setObject(String className, Object[] args)
    throws ClassNotFoundException {
    // Has no effect on getObject while a prebuilt object is held.
    this.className = className;
    this.args = args;
  }

  /** Set the translatable flags */
  public void setTranslatable(boolean[] trans) {
    // The array is sized from trans only on the first call. Later calls copy into the existing
    // length, so trans must be at least that long.
    if (translatableFlags == null)
      translatableFlags = new boolean[trans.length];
    for (int i = 0; i < translatableFlags.length; i++)
      translatableFlags[i] = trans[i];
  }
}
