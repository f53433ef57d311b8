/*
 * Checks that a choice resource renders as limit#text pairs joined by '|', e.g. 0.0#none|1.0#some,
 * and that an object resource gives its text.
 */
package progress.message.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressResourcesTest
{
    @Test
    public void choiceAndPrebuiltObjectResourcesGiveTheirText()
    {
        ProgressResources bundle = new ProgressResources()
        {
            protected Object[][] getContents()
            {
                return new Object[][] {
                    { "choice", new TranslatableChoice(new double[] { 0, 1 }, new String[] { "none", "some" }, "d", true) },
                    { "object", new TranslatableObject(new StringBuilder("label"), "d", 1.0, true) } };
            }
        };
        assertEquals("0.0#none|1.0#some", bundle.getTranString("choice"));
        assertEquals("label", bundle.getTranString("object"));
    }
}
