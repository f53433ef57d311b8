/*
 * Maps message keys to translatable English texts for the tunnel client; prAccessor loads this
 * class by name and returns the key itself when loading or lookup fails.
 */
package progress.message.net.http.client.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
	double version = 1.0;
	Locale locale;
	public prBundle()
	{
	}

	/**
	 * Returns the shared static table itself, not a copy.
	 */
	public Object[][] getContents()
	{
		return contents;
	}

	static final Object[][] contents =
	{
		{"STR001",(TranslatableString)(new TranslatableString("Invalid broker response.","HttpClientSocket",76.0,"",true))},
		{"STR002",(TranslatableString)(new TranslatableString("Location already set!","HttpClientSocket",52.0,"",true))},
		{"STR003",(TranslatableString)(new TranslatableString("Socket has been closed","HttpClientSocket",71.0,"",true))},
		{"STR004",(TranslatableString)(new TranslatableString("Already connected!","HttpClientSocket",30.0,"",true))}
	};

}
