/*
 * Holds the translatable error prefixes for keys STR006 to STR008, read through prAccessor for
 * ProgressSocketFactory's errors.
 */
package progress.message.net;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double version = 1.0;
    Locale locale;
    
    /**
     * Each key matches a prAccessor.getString call in ProgressSocketFactory, which appends the
     * offending value.
     */
    static final Object[][] contents = {
	{ "STR006", new TranslatableString("Invalid socket type: ", "ProgressSocketFactory", 41.0, "", true) },
	{ "STR007", new TranslatableString("Invalid socketType: ", "ProgressSocketFactory", 39.0, "", true) },
	{ "STR008", new TranslatableString("Caught Throwable: ", "ProgressSocketFactory", 36.0, "", true) },
    };
    
    public Object[][] getContents() {
    return contents;
    }
}
