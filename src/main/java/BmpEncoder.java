import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * <p>Utility class which translates arbitrary MIDP images
 * into .bmp format byte arrays</p>
 */
public final class BmpEncoder {
    
	/**
	 * MIDP Image to .bmp byte array
	 * 
	 * @param image MIDP image to encode
	 * @return .bmp file byte array
	 */
    public static byte[] toBmp(Image image) {
        final int w = image.getWidth();
        final int h = image.getHeight();

        final int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);

        return encodeArgb(argb, w, h);
    }

    /**
     * Encodes ARGB pixel data into .bmp byte array 
     * 
     * @param ar32 input pixels
     * @param w image width
     * @param h image height
     * @return .bmp file byte array
     */
    public static byte[] encodeArgb(final int[] ar32, final int w, final int h) {
        final int pad_z = (4 - (w * 3) % 4) % 4;
        final int bitmap_size = h * ((w * 3) + pad_z);
        // 54 is the 14-byte file header plus the 40-byte info header; for w = 4, h = 2 the file is
        // 54 + 24 = 78 bytes.
        final int final_size = 54 + bitmap_size;

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(final_size);
            final DataOutputStream out = new DataOutputStream(baos); 

            /* BITMAPFILEHEADER */
            out.writeByte(0x42);      // 'B'
            out.writeByte(0x4D);      // 'M'
            // DataOutputStream writes big-endian, but .bmp fields are little-endian, so every
            // multi-byte field goes through swap32 or swap16.
            out.writeInt(swap32(final_size)); // file len (total)
            // Two reserved 16-bit fields, both zero.
            out.writeInt(0);
            // 0x36 = 54, so pixel data starts right after both headers.
            out.writeInt(swap32(0x36));  // offset of bitmap data
            /* BITMAPINFOHEADER */
            out.writeInt(swap32(0x28));    // BITMAPINFOHEADER len
            out.writeInt(swap32(w));       // width
            // A positive height marks bottom-up rows, which is why the body loop starts at y = h -
            // 1.
            out.writeInt(swap32(h));       // height
            out.writeShort(swap16((short)1));   // one plane
            out.writeShort(swap16((short)24));  // 24 bits per pixel (8b B, 8b G, 8b R)
            out.writeInt(0);  // compression (none)
            out.writeInt(0);  // bitmap data size
            out.writeInt(0);  // horizontal resolution
            out.writeInt(0);  // vertical resolution
            out.writeInt(0);  // palette colors
            out.writeInt(0);  // important colors
            /* BODY */
            for (int y = h - 1; y >= 0; y--) {
                for (int x = 0; x < w; x++) {
                    // Row-major index into the getRGB array; the alpha byte is dropped.
                    final int argb = ar32[x + (w * y)];
                    out.writeByte(argb & 0xFF);   // B just taking lower 8 bits
                    out.writeByte((argb >>> 8) & 0xFF);  // G
                    out.writeByte((argb >>> 16) & 0xFF); // R
                }
                for (int ii = 0; ii < pad_z; ii++)
                    out.writeByte(0);
            }

            final byte[] ar_bmp = baos.toByteArray();
            baos.close();

            // The written byte count must match the size declared in the header.
            if (ar_bmp.length != final_size)
                throw new RuntimeException("bad math");
            return ar_bmp;
        }
        catch (Throwable exc) {
            // The caught throwable itself is rethrown unchecked, so callers see the original
            // exception.
            throw exc(exc);
        }
    }    

    private static int swap32(final int v) {
        int ret = 0;
        // Reverses byte order: 0x00000036 becomes 0x36000000.
        ret |= (((v)) & 0xFF) << 24;
        ret |= ((v >> 8) & 0xFF) << 16;
        ret |= ((v >> 16) & 0xFF) << 8;
        ret |= ((v >> 24) & 0xFF) << 0;
        return ret;
    }

    private static short swap16(final short v) {
        // Swaps the two bytes: 0x0018 becomes 0x1800.
        return (short)(
                   ((((v)) & 0xFF) << 8) | ((((v) >> 8) & 0xFF) << 0));
    }    

    // Rethrows the original throwable unchanged, checked or not
    private static <T extends Throwable> RuntimeException exc(Throwable t) throws T {
        throw (T)t;
    }
}
