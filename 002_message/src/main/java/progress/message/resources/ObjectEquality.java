/*
 * Compares values by content. deepEquals sends Object[], int[] and double[] to the matching array
 * helper, which checks the type and length of the other value and then walks both arrays through a
 * range helper. Object elements go back into deepEquals, so nested arrays are compared by content
 * at every depth.
 */
package progress.message.resources;

final class ObjectEquality {
  static final boolean deepEquals(Object s, Object t) {
    if (s == null)
      return (t == null);
    // The type of s alone picks the branch, so an Object[] against an int[] gives false. Other
    // array kinds, such as long[], reach equals, which compares arrays by identity.
    if (s instanceof Object[])
      return objectArrayEquals((Object[]) s, t);
    else if (s instanceof int[])
      return intArrayEquals((int[]) s, t);
    else if (s instanceof double[])
      return doubleArrayEquals((double[]) s, t);
    else
      return s.equals(t);
  }

  static final boolean doubleArrayEquals(double[] arr, Object t) {
    if (arr == null)
      return (t == null);
    // Only an exact double[] matches here; a Double[] is an Object[] and fails this check.
    if (!(t instanceof double[]))
      return false;
    double[] t2 = (double[]) t;
    return (arr.length == t2.length && doubleRangeEquals(arr, 0, t2, 0,
                                                         arr.length));
  }

  static final boolean intArrayEquals(int[] arr, Object t) {
    if (arr == null)
      return (t == null);
    if (!(t instanceof int[]))
      return false;
    int[] t2 = (int[]) t;
    return (arr.length == t2.length && intRangeEquals(arr, 0, t2, 0,
                                                      arr.length));
  }

  static final boolean objectArrayEquals(Object[] arr, Object t) {
    if (arr == null)
      return (t == null);
    if (!(t instanceof Object[]))
      return false;
    Object[] t2 = (Object[]) t;
    return (arr.length == t2.length && objectRangeEquals(arr, 0, t2, 0,
                                                         arr.length));
  }

  static final boolean doubleRangeEquals(double[] a, int fromA, double[] b,
                                         int fromB, int length) {
    int toA = fromA + length;
    int toAMinusFromB = fromB - fromA;
    // The offset lines up the two ranges: with fromA 2, fromB 5 and length 3, a[2..4] is compared
    // with b[5..7]. The primitive != means NaN never matches, while 0.0 matches -0.0.
    for (int i = fromA; i < toA; i++)
      if (a[i] != b[i + toAMinusFromB])
        return false;
    return true;
  }

  static final boolean intRangeEquals(int[] a, int fromA, int[] b, int fromB,
                                      int length) {
    int toA = fromA + length;
    int toAMinusFromB = fromB - fromA;
    for (int i = fromA; i < toA; i++)
      if (a[i] != b[i + toAMinusFromB])
        return false;
    return true;
  }

  static final boolean objectRangeEquals(Object[] a, int fromA, Object[] b,
                                         int fromB, int length) {
    int toA = fromA + length;
    int toAMinusFromB = fromB - fromA;
    // Recursing through deepEquals lets null elements match only null.
    for (int i = fromA; i < toA; i++)
      if (!deepEquals(a[i], b[i + toAMinusFromB]))
        return false;
    return true;
  }

  static final boolean nullSafeEquals(Object object1, Object object2) {
    if (object1 == null)
      return object2 == null;
    return deepEquals(object1, object2);
  }
}
