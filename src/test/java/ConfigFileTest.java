/*
 * Loads two resource tables through ConfigFile and checks string, integer and integer-array
 * lookups, including a dotted mixed-case key. Absent keys give -1 from getInt and null from
 * getString.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigFileTest
{
    @Test
    public void readsUtf16Table()
    {
        ConfigFile c = new ConfigFile("/test.info");
        assertEquals("林云", c.getString("name"));
        assertEquals(12, c.getInt("level"));
        assertArrayEquals(new int[] {3, -4, 5}, c.getIntArray("list"));
        assertEquals("ok", c.getString("MIXED.case"));
        assertEquals(-1, c.getInt("missing"));
        assertNull(c.getString("config test"));
    }

    @Test
    public void readsALastLineWithNoNewline()
    {
        // The second resource ends without a final newline, so its last key must still be read.
        assertEquals("end", new ConfigFile("/lastLine.info").getString("last"));
    }
}
