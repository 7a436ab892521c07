/*
 * Checks that IniFile reads a UTF-16LE stream that starts with a byte-order mark and has CRLF line
 * endings. utf16 builds those bytes from plain text, and the one test reads them back by key and
 * through fillArray.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IniFileTest {

	/** UTF-16LE after FF FE with CRLF lines, as the game's ini files are stored. */
	static byte[] utf16(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(0xFE);
		// Each \n becomes \r\n before encoding, so the loader sees CRLF line endings after the FF
		// FE mark.
		out.write(text.replace("\n", "\r\n").getBytes("UTF-16LE"));
		return out.toByteArray();
	}

	@Test
	public void readsUtf16LinesSkippingCommentsAndLinesWithoutEquals() throws Exception {
		IniFile ini = new IniFile();
		// Of the five lines, only the three key=value lines count, so size is 3.
		ini.load(new ByteArrayInputStream(utf16("; tips\n0=继续前进\nno equals here\n1 = a=b\n2=7\n")));
		assertEquals(3, ini.size());
		assertEquals("继续前进", ini.getString("0", null));
		// Only the first = splits the line, and the spaces are trimmed: " 1 = a=b" gives key 1 and
		// value a=b.
		assertEquals("a=b", ini.getString("1", null));
		assertEquals(7, ini.getInt("2", 0));
		assertNull(ini.getString("no equals here", null));
		String[] tips = new String[3];
		ini.fillArray(tips);
		assertEquals("继续前进a=b7", tips[0] + tips[1] + tips[2]);
	}
}
