/*
 * Records a field id and where that field begins and ends in formatted output; indexes start at 0
 * and only package code sets them.
 */
package progress.message.resources;

public class prFieldPosition {
  public prFieldPosition(int field) {
    field_ = field;
  }

  public int getBeginIndex() {
    return beginIndex_;
  }

  public int getEndIndex() {
    return endIndex_;
  }

  public int getField() {
    return field_;
  }

  void setBeginIndex(int bi) {
    beginIndex_ = bi;
  }

  void setEndIndex(int ei) {
    endIndex_ = ei;
  }

  int field_ = 0;

  int endIndex_ = 0;

  int beginIndex_ = 0;
}
