package progress.message.resources;

public class ParseException extends Exception {
  /**
   * errorOffset is the offset that getErrorOffset reports.
   */
  public ParseException(String msg, int errorOffset) {
    super(msg);
    iParseErrorOffset_ = errorOffset;
  }

  public int getErrorOffset() {
    return iParseErrorOffset_;
  }

  private int iParseErrorOffset_;
}
