/*
 * format(Object) runs the abstract formatter with a new buffer and field 0. parseObject(String)
 * starts at index 0 and throws ParseException with offset 0 if the parse leaves the index there.
 */
package progress.message.resources;

public abstract class prFormat implements Cloneable {
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public final String format(Object obj) {
    return format(obj, new StringBuffer(), new prFieldPosition(0)).toString();
  }

  public abstract StringBuffer format(Object obj, StringBuffer toAppendTo,
                                      prFieldPosition pos);

  public Object parseObject(String source) throws ParseException {
    prParsePosition pos = new prParsePosition(0);
    Object result = parseObject(source, pos);
    // A parser shows that it consumed input by moving the index past 0.
    if (pos.index == 0)
      throw new ParseException("prFormat.parseObject(String) failed", 0);
    return result;
  }

  public abstract Object parseObject(String source, prParsePosition pos);
}
