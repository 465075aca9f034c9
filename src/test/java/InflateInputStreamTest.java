/*
 * Checks the inflater on raw DEFLATE output of each block type, the exact counted read of bundled
 * block 0, counted reads that stop at a set length, and stream reads from a source that hands out
 * one byte a call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflateInputStreamTest {
	static byte[] deflate(byte[] data, int level) {
		// true gives raw DEFLATE with no zlib header or checksum, the form the stub server sends.
		Deflater deflater = new Deflater(level, true);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		return out.toByteArray();
	}

	// Inflates with the raw inflater, checking the first block's type
	static void assertInflates(byte[] data, int level, int blockType) throws Exception {
		byte[] compressed = deflate(data, level);
		// Bits 1 and 2 of the first byte hold the block type: 0 stored, 1 fixed, 2 dynamic
		// Huffman.
		assertEquals(blockType, (compressed[0] >> 1) & 3);
		InflateInputStream in = new InflateInputStream();
		in.setDataStream(new DataInputStream(new ByteArrayInputStream(compressed)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		// Reads until state 7, the final block read; after it both reads must give -1.
		while (in.getState() != 7)
			out.write(buf, 0, in.read(buf, 0, buf.length));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(-1, in.read(buf, 0, buf.length));
		assertEquals(-1, in.read());
	}

	@Test
	public void rawDeflateStoredFixedAndDynamicBlocks() throws Exception {
		StringBuilder text = new StringBuilder();
		Random random = new Random(1);
		// Seeded, so the 100000-byte text is the same each run.
		while (text.length() < 100000)
			text.append("word").append(random.nextInt(500)).append(' ');
		byte[] data = text.toString().getBytes();
		assertInflates(data, Deflater.NO_COMPRESSION, 0);
		assertInflates("hello hello hello".getBytes(), Deflater.BEST_COMPRESSION, 1);
		assertInflates(data, Deflater.BEST_COMPRESSION, 2);
	}

	@Test
	public void resourceBlockZeroIsReadExactly() throws Exception {
		Engine.initialize();
		InflateInputStream block = InflateInputStream.fromResourceIndex(0);
		// getBufferEnd gives the block's length, and each counted read uses one byte of it.
		byte[] text = new byte[block.getBufferEnd()];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) block.readCountedByte();
		assertEquals("Trang khởi đầu (ngoại tuyến)\nMáy chủ không trả lời: đây là trang đi kèm trình duyệt.\n",
				new String(text, "UTF-8"));
		try {
			block.readCountedByte();
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void countedReadsStopAtTheLength() throws Exception {
		InflateInputStream in = InflateInputStream.wrap(
				new ByteArrayInputStream(new byte[] {0, 0, 1, 2, 0, 3, 9, 4, 5, 6}), 8);
		// Counted length 8 over 10 bytes: 0,0,1,2 reads as 1*256+2 = 258, then 0,3 as 3, and the
		// skip passes 9, leaving 1 byte.
		assertEquals(258, in.readCountedInt());
		assertEquals(3, in.readCountedShort());
		assertEquals(1, in.skipCounted(1));
		try {
			// Only 1 byte remains, so a short fails, and the next read shows it consumed nothing.
			in.readCountedShort();
			fail();
		} catch (EOFException e) {
		}
		assertEquals(4, in.readCountedByte());
		try {
			in.skipCounted(1);
			fail();
		} catch (EOFException e) {
		}
		// Plain reads stop at the counted end too, though 5 and 6 remain in the source.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[2], 0, 2));
	}

	@Test
	public void sourceStreamReads() throws Exception {
		// The source hands out one byte a call, as sockets may
		InflateInputStream in = new InflateInputStream(
				new ByteArrayInputStream(new byte[] {(byte) 0x81, 0x00, 0x05, 0x41, 0x01, 0x00, 7, 8}) {
					public synchronized int read(byte[] b, int off, int len) {
						return super.read(b, off, Math.min(len, 1));
					}
				});
		assertEquals(128, in.readInt());
		assertEquals(5, in.readShort());
		assertEquals('A', in.readChar());
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		byte[] b = new byte[3];
		in.readFully(b, 1, 2);
		assertArrayEquals(new byte[] {0, 7, 8}, b);
		try {
			in.readInt();
			fail();
		} catch (EOFException e) {
		}
		in = new InflateInputStream(new ByteArrayInputStream(new byte[] {1}));
		assertEquals(1, in.read());
		// The end keeps returning -1 on every later read.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(b, 0, 3));
	}
}
