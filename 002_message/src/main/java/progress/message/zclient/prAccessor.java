/*
 * Looks up localized strings from a resource bundle that is loaded on the first getString call.
 * getResource tries ResourceBundle.getBundle and, if that throws, instantiates the class by name
 * instead. If both fail, a static flag makes every later getString return the key itself. A key
 * that cannot be looked up also comes back unchanged.
 */
package progress.message.zclient;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor
{

  static ProgressResources resourceBundle = null;
  static boolean resourcesUnavailable = false;

  public static ProgressResources getResource (String resourcename)
  {
    Object bundle = null;
    try
    {
      bundle = ResourceBundle.getBundle(resourcename);
    }
    catch (Throwable th)
    {
      try
      {
        bundle = Class.forName(resourcename).newInstance();
      }
      catch (Exception ex)
      {
        resourcesUnavailable = true;
      }
    }
    return (ProgressResources) bundle;
  }

  public static final String getString (String key)
  {
    if (resourcesUnavailable)
    {
      return key;
    }
    if (resourceBundle == null)
    {
      resourceBundle =
        getResource("progress.message.zclient.prBundle");
      if (resourcesUnavailable)
      {
        return key;
      }
    }
    try
    {
      return resourceBundle.getTranString(key);
    }
    catch (Exception ex)
    {
      return key;
    }
  }
}
