/*
 * Turns message keys into texts from the client bundle, which is loaded on the first lookup and
 * cached in a static field. If the bundle cannot be loaded, or a lookup throws, the key itself is
 * returned.
 */
package progress.message.client;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

    static ProgressResources resource = null;
    static boolean resourceUnavailable = false;

    public static ProgressResources getResource(String bundleName) {
	// This local hides the static field; getString is what stores the result in the cache.
	Object resource = null;
	try {
	    resource = ResourceBundle.getBundle(bundleName);
	} catch (Throwable t) {
	    try {
		resource = Class.forName(bundleName).newInstance();
	    } catch (Exception ex) {
		// Once this flag is set it never resets, so every later getString returns its key without
		// trying to load again.
		resourceUnavailable = true;
	    }
	}
	return (ProgressResources)resource;
    }

    public static final String getString(String key) {
	if (resourceUnavailable)
	    return key;
	else if (resource == null) {
	    resource = getResource("progress.message.client.prBundle");
	    if (resourceUnavailable)
		return key;
	}

	try {
	    return resource.getTranString(key);
	} catch (Exception e) {
	    return key;
	}
    }

}
