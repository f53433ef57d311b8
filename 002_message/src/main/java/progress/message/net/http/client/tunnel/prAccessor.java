package progress.message.net.http.client.tunnel;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor 
{
	static ProgressResources bundle = null;
	static boolean loadFailed = false;

	/**
	 * Tries a resource bundle by name, then a class of that name. If both fail, it returns null
	 * and sets loadFailed.
	 */
	public static ProgressResources getResource(String name)
	{
		Object o = null;
		try 
		{
			o = ResourceBundle.getBundle(name);
		}
		catch (Throwable ex)
		{
			// try to load a class
			try
			{
				o  = Class.forName(name).newInstance();
			}			
			catch (Exception ex2)
			{
				// neither a bundle nor a class could be loaded
				loadFailed = true;
			}
		}
		return (ProgressResources)o;
	}

	
	


	public static final String getString(String key) 
        { 
			// After a failed load every lookup returns the key itself, and no reload is tried.
			if ( loadFailed )
				return key;
			
			if ( bundle == null )
			{
				bundle = getResource("progress.message.net.http.client.tunnel.prBundle");
				if ( loadFailed )
					return key;
            	}
	    	// A missing key or any lookup error also returns the key.
	    	try 
	    	{
			return bundle.getTranString(key);
	    	}
			catch ( Exception oops )
			{
			}
				
			// we're here since string could not be found - continue on to return key
				
	       // return key as fallback 
	       return key;
	    } 
}
