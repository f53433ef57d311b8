package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * No security attributes exist for the given routing mode and attribute combination.
 */
public class ESecurityInvalidLogistics extends ESecurityGeneralException
{
  public ESecurityInvalidLogistics()
  {
    // Carries only the general security error text, not the failing combination.
    super(SecurityConfig.ERRMSG_GENERAL_ERROR);
  }
}
