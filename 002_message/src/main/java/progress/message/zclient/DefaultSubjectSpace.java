/*
 * A SubjectSpace whose only change is passing 500 to the parent constructor.
 */
package progress.message.zclient;

final class DefaultSubjectSpace extends SubjectSpace
{
  public DefaultSubjectSpace ()
  {
    super(500);
  }
}
