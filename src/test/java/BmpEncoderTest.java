/*
 * Checks the exact bytes encodeArgb writes for a one-pixel-wide, two-row image.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BmpEncoderTest {
	@Test
	public void onePixelWideImageWithRowPadding() {
		byte[] bmp = BmpEncoder.encodeArgb(new int[] {0xFF112233, 0xFF445566}, 1, 2);
		StringBuilder hex = new StringBuilder();
		for (byte b : bmp)
			hex.append(String.format("%02x", b));
		// Rows run bottom-up, blue byte first, each padded from 3 to 4 bytes.
		assertEquals("424d" + "3e000000" + "00000000" + "36000000" + "28000000" + "01000000" + "02000000"
				+ "0100" + "1800" + "000000000000000000000000000000000000000000000000"
				+ "665544" + "00" + "332211" + "00", hex.toString());
	}
}
