package progress.message.security.cert;

import java.io.Serializable;
import java.security.Principal;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.509 certificate of a socket peer or of this end, over the JDK certificate.
 */
public class X509Certificate implements Serializable
{
  private java.security.cert.X509Certificate certificate;

  public X509Certificate(java.security.cert.X509Certificate certificate)
  {
    this.certificate = certificate;
  }

  public Principal getSubjectDN()
  {
    return certificate.getSubjectDN();
  }

  /**
   * The most specific CN value of the subject name, or null when the subject has none. For
   * "CN=alice,O=example" this is "alice".
   */
  public String getSubjectCommonName()
  {
    List rdns;
    try
    {
      // getName gives the RFC 2253 form. A name that LdapName rejects becomes an unchecked
      // IllegalStateException.
      rdns = new LdapName(certificate.getSubjectX500Principal().getName()).getRdns();
    }
    catch (InvalidNameException e)
    {
      throw new IllegalStateException(e.toString());
    }
    // The list runs from the least to the most specific name part.
    for (int i = rdns.size() - 1; i >= 0; i--)
    {
      Rdn rdn = (Rdn) rdns.get(i);
      // The type match ignores case, so "cn=alice" counts too. When there are several CNs, the
      // most specific one wins.
      if (rdn.getType().equalsIgnoreCase("CN"))
        return rdn.getValue().toString();
    }
    return null;
  }

  public String toString()
  {
    return certificate.toString();
  }
}
