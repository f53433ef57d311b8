package progress.message.resources;

public class ParseException extends Exception {
  /**
   * errNum is kept as the offset that getErrorOffset reports.
   */
  public ParseException(String msg, int errNum) {
    super(msg);
    iParseErrorOffset_ = errNum;
  }

  public int getErrorOffset() {
    return iParseErrorOffset_;
  }

  private int iParseErrorOffset_;
}
