package progress.message.resources;

public class prParsePosition {
  /**
   * Index of the next character to parse. A parser moves it past what it consumed.
   */
  public prParsePosition(int index) {
    // Nothing bounds the index; parsers read and move the public field directly.
    this.index = index;
  }

  public int index;
}
