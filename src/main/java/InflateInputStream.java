/*
 * Reads bytes in one of several modes chosen by the constructor. The no-argument form decodes
 * DEFLATE (RFC 1951) data into a ring-buffer window, taking compressed bytes from dataIn or from a
 * slice set by setInput. The (InputStream) form buffers a source through a 1024-byte window. The
 * byte-tagged forms either read dataIn up to the limit bufLen or pass reads to a source. The
 * shared-state form lends the caller's array to an Engine owner and waits for setPending. The raw,
 * wrapped and finished flags select the branch taken in read and close.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * <p>Data input stream decompressor, which features 
 * transparent concurrency support. <code>Engine</code> 
 * instances contain references to this class to 
 * indicate to each other that they are waiting 
 * for the data arrival. EOF is marked by the
 * <code>endOfStream</code> flag.</p>
 */

public final class InflateInputStream extends InputStream 
implements DataInput, CountedInput {
	/**
	 * Huffman trees stored as node pairs. A non-negative entry points to the next pair, and a
	 * negative entry is a leaf holding symbol | 0x8000.
	 */
	private short[] litLenTree;
	private short[] distTree;
	private byte[] codeLengths;
	private InputStream source;
	/**
	 * Set only by the no-argument constructor; it selects the DEFLATE branch of read(),
	 * read(byte[],int,int) and close.
	 */
	private boolean raw;
	/**
	 * In raw mode this is a decoder state. Values 0, 1 and 2 are block types just read from a
	 * header (stored, fixed, dynamic), 3, 4 and 5 are those blocks in progress, 6 expects a header
	 * and 7 follows the final block.
	 */
	private int state;
	/**
	 * Meaning depends on the mode: the final-block flag in raw mode, the byte limit in counted and
	 * bounded modes, the count of bytes filled into window in buffered mode, and the caller's
	 * offset in readFromBuffer.
	 */
	public int bufLen;
	/**
	 * Bytes still to emit for the current match or stored block; readFromBuffer reuses it for the
	 * requested and then the delivered count.
	 */
	private int pending;
	private int copySrc;
	private byte[] window;
	private int windowSize;
	private boolean finished;
	/**
	 * Next window write index in raw mode; in the shared-state form it counts reopen calls
	 * instead.
	 */
	private int outPos = 0;
	/**
	 * Window index at which decoding stops for the current read call.
	 */
	private int outLimit;
	/**
	 * Filled once, by the first setWindow call, with DEFLATE base match lengths and base
	 * distances.
	 */
	private static int[] lengthBase = new int[29];
	private static int[] distBase = new int[30];
	/**
	 * Bits not yet consumed from the last input byte, least significant first; bitCount says how
	 * many remain.
	 */
	private int bitBuf;
	private int bitCount = 0;
	private byte[] inBuf;
	private int inPos;
	private int inEnd;
	public DataInputStream dataIn;
	private boolean wrapped;
	/**
	 * Slots used here are 9 (properties, taken at construction), 53 (current url) and 90 (url
	 * saved by the first reopen).
	 */
	private Object[] sharedState;
	private int[] flags;
	private Engine owner;
	private Hashtable properties;
	private InflateInputStream next;
	private boolean endOfStream;
	private long startTime;
	/**
	 * In raw mode, input bytes taken from inBuf during the current read; in other modes, the read
	 * position checked against bufLen.
	 */
	private int bytePos;
	
	// Accessors
	
	/**
	 * Returns stream properties and optionally detaches
	 * them.
	 * 
	 * @param detach detach flag
	 * @return stream properties
	 */
	public final Hashtable takeProperties(boolean detach) {
		Hashtable props = properties;
		if (detach) properties = null;
		return props;
	}
	
	public final boolean isReady() {
		// A stream with no owner attached counts as not ready.
		if (owner == null) return false;
		return owner.isReady();
	}
	
	/**
	 * 32768 bytes is the largest back-reference distance DEFLATE allows.
	 */
	public final void initWindow() {setWindow(new byte[32768]);}
	
	public final void releaseState() {
		sharedState = null;
		flags = null;		
	}
		
	public final Engine getOwner() {return owner;}
	
	public final Object[] getSharedState() {return sharedState;}
	
	public InflateInputStream(byte dummy) {
		wrapped = true;
		endOfStream = true;
	}
	
	public InflateInputStream(InputStream source, byte dummy) {
		wrapped = true;
		this.source = source;	
	}
	
	/**
	 * Creates a stream bound to the shared request state.
	 */
	public InflateInputStream(Object[] sharedState, int[] flags, 
			int state) {
		// read() in this form fetches one byte at a time through this one-byte window via
		// readFromBuffer.
		window = new byte[1];
		this.sharedState = sharedState;	
		this.flags = flags;
		this.state = state;	
		flags[46] = 0;
		// The properties are moved out of slot 9, so a second stream built on the same state gets
		// null.
		properties = (Hashtable)sharedState[9];
		sharedState[9] = null;
	}
	
	// Dynamic reopening
	
	/**
	 * Checks and adjusts reopening parameters of the 
	 * input stream, reinitializes the inner state at
	 * non-exceeded limits.
	 * 
	 * @param url reopening url
	 * @return <code>true</code> if the stream has been
	 *         successfully reopened
	 */	
	public final boolean reopen(String url) {
		// outPos counts reopenings in this form, so a stream can be reopened at most three times;
		// the fourth call returns false and changes nothing.
		if (outPos >= 3) return false;
		outPos++;
		state = Engine.stateFor(url, null);
		// Clearing owner makes isReady false until attach or setOwner binds an Engine again.
		owner = null;
		// Only the first reopen copies slot 53 into slot 90, so later reopens do not overwrite the
		// saved url.
		if (outPos == 1)
			sharedState[90] = sharedState[53];
		sharedState[53] = url;
		flags[46] = 0;
		return true;
	}
	
	// Users accessors
	
	public final synchronized void setPending(int pending) {
		// Clearing inBuf is what ends the wait loop in readFromBuffer, which then reports pending
		// as the byte count.
		this.pending = pending;
		inBuf = null;
		notifyAll();
	}
	
	public final void advanceCopy(int step) {
		copySrc += step;
	}
	
	public final int getState() {return state;}
	
	public final void attach(Engine dev, int limit) {
		owner = dev; outLimit = limit;
	}
	
	public final void clearOwner() {
		owner = null;
	}
	
	public final short readShort() throws IOException {
		return (short) readVarInt();
	}	
	public final void setOwner(Engine owner){this.owner = owner;}
	public final char readChar() throws IOException {
		return (char) readVarInt();
	}
	public final byte readByte() throws IOException {
		return (byte) readRawByte();
	}		
	public final void setInput(byte[] inBuf, int off, int len) {
		this.inBuf = inBuf;
		inPos = off;
		inEnd = off + len;
	}	
	public final void setNext(InflateInputStream next) {
		this.next = next;
	}
	public final InflateInputStream getNext() {return next;}
	
	/**
	 * Removes given stream from the chain starting at this stream.
	 * 
	 * @param item stream to remove
	 * @return new head of the chain
	 */
	public final InflateInputStream unlink(InflateInputStream item) {
		// Removing the head returns the rest of the chain; otherwise the head is returned, and an
		// item not found leaves the chain as it was. For A->B->C, unlink(B) gives A->C and returns
		// A.
		if (item == this) {
			InflateInputStream rest = next;
			next = null;
			return rest;
		}
		for (InflateInputStream node = this; node.next != null; node = node.next) {
			if (node.next == item) {
				node.next = item.next;
				item.next = null;
				break;
			}
		}
		return this;
	}
	public final int getPosition() {return bytePos;}
	public final int getOutLimit() {return outLimit;}
	public final int[] getFlags() {return flags;}
	public final byte[] getInBuf() {return inBuf;}
	public final int getCopySrc() {return copySrc;}
	public final int getBufLen() {return bufLen;}
	public final int getPending() {return pending;}
	public final boolean isReleased() {return sharedState == null;}
	public final boolean isFlagSet() {return flags[46] != 0;}
	public final void setFlag() {flags[46] = 1;}
	public final void markEndOfStream() {
		endOfStream = true;
		Engine.wake(this);
	}
	private int readFromBuffer(byte[] b, int off, int len) 
	throws IOException {
		// The caller's array, offset and length are published through inBuf, bufLen and pending
		// for the owner Engine to fill.
		bufLen = off;
		pending = len;
		inBuf = b;
		Engine.wake(this);
		while (true) {
			// A finished stream returns -1 only if endOfStream was marked; otherwise the read ends
			// in an IOException.
			if (finished) 
				if (endOfStream) return -1;
				else throw new IOException();
			Engine dev = owner;
			if (dev != null) dev.process(this);
			// inBuf is cleared by setPending. A reported count of zero retries the whole read.
			if (inBuf == null) {
				if (pending == 0) {
					return read(b, off, len);
				}
				return pending;
			}
			Engine.sleep(this, 1000);		
		}
	}	
	public final boolean isFinished() {return finished;}
	public final void finishAt(int windowSize){
		finished = true;
		this.windowSize = windowSize;
		Engine.wake(this); 
	}
	private int readVarInt() throws IOException {
    	// Reads big-endian groups of 7 bits, continuing while the high bit is set; bytes 0x81 0x05
    	// give (1 << 7) | 5 = 133. Values longer than five bytes lose their top bits.
    	int b = readRawByte(); 
    	int ret 
    	= b & 0x7F;
    	while((b & 0x80) != 0) {
    		ret <<= 7;
    		b = readRawByte();   
    		ret |= b & 0x7F;
    	}            
    	return ret;

	}
	public final void readFully(byte[] b, int off, 
			int len) throws IOException {
		// Loops because read may return fewer bytes than asked. These bytes come from source, not
		// dataIn.
		for (int n; len > 0; off += n, len -= n)
			if ((n = source.read(b, off, len)) < 0)
				throw new EOFException();
	}	
	public final void setBytePosition(int bytePos) {
		this.bytePos = bytePos;
	}
	public InflateInputStream(InputStream source) {
		this.wrapped = true;
		this.finished = true;
		this.source = source;
		// With bufLen and bytePos both at 0, the first read() refills this window from source.
		window = new byte[1024];
	}
	public final int getBytePosition() {return bytePos;}
	public final int getWindowSize() {return windowSize;}
	public final void markTime() 
	{startTime = System.currentTimeMillis();}
	public final int elapsedMillis() {		
		return (int) (System.currentTimeMillis() - startTime);
	}	
	public final boolean isOwnerReady() {return owner.isActive();}
	public final Engine getOwnerPeer() {return owner.getPeer();}
	public final boolean readBoolean() throws IOException {
		return readRawByte() != 0;
	}
	public final long readLong() {return -1;}	
	public final String readUTF() {return null;}
	public final float readFloat() {return -1;}
	public final double readDouble() {return -1;}
	public final String readLine() {return null;}
	public final int skipBytes(int bytes) throws IOException {
		return (int) skip(bytes);
	}
	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}
	private int readRawByte() throws IOException {
		int ret;
		if ((ret = source.read()) == -1)
			throw new EOFException();
		return ret;
	}
	public final int readUnsignedByte() throws IOException {
		return readRawByte();
	}
	public final int readInt() throws IOException {
		return readVarInt();
	}
	public final int readUnsignedShort() throws IOException {
		return readVarInt();
	}
	
	/**
	 * Creates new <code>InflateInputStream</code> and initialize
	 * it with brand-new and empty <code>DataInputStream</code>
	 * around given stream at given length
	 * 
	 * @param in base stream
	 * @param len data length restriction
	 * @return new input stream
	 */	
	public static InflateInputStream wrap(InputStream in, int len) {
		InflateInputStream iis = new InflateInputStream((byte)0);
		iis.dataIn = new DataInputStream(in);
		iis.bufLen = len;
		return iis;
	}
	
	/**
	 * Creates new <code>InflateInputStream</code> and initialize
	 * it with static data at given data block index
	 * 
	 * 
	 * @param index data block 
	 * @return new input stream 
	 */	
	public static InflateInputStream fromResourceIndex(int index)
	throws IOException {
		InflateInputStream iis = new InflateInputStream((byte)0);
		// Only the low 15 bits select the block.
		index &= 0x7FFF;
		iis.dataIn = new DataInputStream
		(new ByteArrayInputStream(Engine.resourceData()));
		Engine table = Engine.resourceTable();
		// The first short gives a number of bytes to skip; the second short is read only to step
		// past it.
		short offset = iis.dataIn.readShort();
		Engine.skip(iis.dataIn, offset);
		offset = iis.dataIn.readShort();
		// The final skip is blockOffset + 6 * index + 6; for index 2 that is blockOffset + 18
		// bytes.
		int paddingBlocks = index * 6 + 6;
		int blockOffset = table.blockOffset(index);
		iis.bufLen = table.blockLength(index);
		Engine.skip(iis.dataIn, blockOffset + paddingBlocks);
		return iis;
	}
	
	/**
	 * Creates new <code>InflateInputStream</code> for the data
	 * at given data block index and url.
	 * 
	 * @param index data block
	 * @param url data url
	 * @return new input stream 
	 */	
	public static InflateInputStream open(int index, String url) 
	throws IOException {
		String last = Engine.sourceName(index);
		String first = Engine.sourcePath(index, url);
		return Engine.loader.open(last, first);	
	}
	
	public final int getBufferEnd() {return bufLen;}
	
	public final int readCountedByte() throws IOException {
		// Each counted read checks bytePos against bufLen before reading, so no value is taken
		// across the limit. With bufLen 10 and bytePos 8, readCountedInt throws while
		// readCountedShort still succeeds.
		if (bytePos == bufLen) throw new EOFException();
		bytePos++;
		return dataIn.readByte();
	}	
	public final int readCountedShort() throws IOException {
		if (bytePos + 2 > bufLen) throw new EOFException();
		bytePos += 2;
		return dataIn.readShort();
	}	
	public final int readCountedInt() throws IOException {
		if (bytePos + 4 > bufLen) throw new EOFException();
		bytePos += 4;
		return dataIn.readInt();
	}	
	public final long readCountedLong() throws IOException {
		if (bytePos + 8 > bufLen) throw new EOFException();
		bytePos += 8;
		return dataIn.readLong();
	}
	public final int skipCounted(int n) throws IOException {		
		// The skip is clamped to the bytes left. With bufLen 10, bytePos 8 and n 5, two bytes are
		// skipped, bytePos becomes 10 and EOFException follows.
		int skipped = Math.min(n, bufLen - bytePos);
		Engine.skip(dataIn, skipped);
		bytePos += skipped;
		if (n != skipped) throw new EOFException();			
		return n;
	}
	public final void close() throws IOException {
		if (raw) {super.close(); return;}
		final InflateInputStream iis = this;
		// Wrapped forms with a source close only that source; those without a source close dataIn
		// through Engine and drop the reference. The shared-state form is handed to Engine.release
		// instead.
		if (iis.wrapped) {
			if (iis.source != null) {
				iis.source.close(); return;
			}
			Engine.close(iis.dataIn);
			iis.dataIn = null;
		}
		else Engine.release(iis, false);
	}
	
	/**
	 * Reads unsigned byte directly from the stream
	 */
	public final int read() throws IOException {
		final InflateInputStream iis = this;
		if (iis.raw) {
			// Decodes one byte into the window and returns it, unsigned, from the slot just
			// written.
			if (iis.read(null, 0, 1) <= 0) return -1;
			return iis.window[iis.outPos - 1] & 255;
		}
		else if (iis.wrapped) {
			if (iis.finished) {
				// The window is refilled only after every filled byte has been returned; a short
				// refill leaves bufLen below the window size.
				if (iis.bytePos >= iis.bufLen) {
					if ((iis.bufLen = iis.source.read(iis.window)) < 0) 
						return -1;
					iis.bytePos = 0;
				}
				return iis.window[iis.bytePos++] & 255;				
			}
			else if (iis.endOfStream){
				int ret;
				if(iis.bytePos == iis.bufLen || (ret = iis.dataIn.read()) < 0) return -1;
				iis.bytePos++;
				return ret;
			}
			// The (InputStream, byte) form passes single-byte reads straight to source.
			return iis.source.read();
		}
		else if (iis.read(iis.window, 0, 1) < 0) return -1;
		return iis.window[0] & 255;
	}		
	public InflateInputStream() {
		raw = true;
		// state 6: no block started yet, the first block header is read next
		state = 6;
		bufLen = 0;
		bitCount = 0;
		// Sized 2*288-2 and 2*32-2, enough internal node pairs for complete trees of 288 and 32
		// symbols.
		litLenTree = new short[574];
		distTree = new short[62];
		codeLengths = new byte[288];
	}

	public final void setDataStream(DataInputStream in) {
		initWindow();
		dataIn = in;		
	}
	
	public final void setWindow(byte[] window) {
		this.window = window;
		windowSize = window.length;
		// distBase[0] is 0 only before the first call, so the tables are built once. Each base is
		// (1 << i/2) + (1 << (i-1)/2) + 1; i = 5 gives 4 + 4 + 1 = 9 for distance code 6.
		if (distBase[0] == 0) {
			int i = 1;
			int k = 3;
			distBase[0] = 1;
			distBase[1] = 2;
			for (i = 1; i < 29; i++)
				distBase[i + 1] = (1 << i / 2) + 
				(1 << (i - 1) / 2) + 1;
			for (i = 0; i < 28; i++) {
				lengthBase[i] = k;
				// Lengths step by 1 up to 10, then by 2, 4, 8 and 16, each step used four times;
				// this gives 11, 13, 15, 17, 19, 23 and so on.
				k += i < 8 ? 1 : 1 << (i - 4) / 4;
			}
			lengthBase[28] = 258;
		}
	}	
	private int readInputByte() throws IOException {
		if (dataIn != null) {
			return dataIn.readByte();
		}
		// Without dataIn, bytes come from the setInput slice. While that slice is empty, the owner
		// is asked for input and the check repeats.
		while (inPos >= inEnd) 
			owner.awaitInput(true);
		bytePos++;
		return inBuf[inPos++] & 255;
	}
	/**
	 * Bits are taken least significant first and placed into ret in the same order. Pending bits
	 * 1, 0, 1 make readBits(3) return 5.
	 */
	private int readBits(int bits) throws IOException {
	    int ret = 0;
	    for(int i = 0; i < bits; i++) {
	    	if(bitCount == 0) {
	    		bitBuf = readInputByte();
	    		bitCount = 8;
	    	}
	    	ret |= (bitBuf & 1) << i;
	    	bitBuf >>>= 1;
	    	bitCount--;
	    }	   
	    return ret;
	}
	
	/**
	 * Builds a canonical Huffman tree. Codes go to symbols in order of length, then of symbol
	 * value, and the running code shifts left once per length. Each code is walked from its most
	 * significant bit, and zero lengths get no code. Over-subscribed lengths, or a tree that
	 * outgrows its array, raise IOException.
	 */
	private static void buildTree(byte[] codeLengths, 
			int codeCount, short[] tree) {
		for(int i = 0; i < tree.length; i++) tree[i] = 0;
		int nextNode = 2;
		int code = 0;
		for(int bits = 1; bits <= 16; bits++){
			for(short value = 0; value < codeCount; value++) {
				if(codeLengths[value] == bits) {
					int start = 0;
					for(int bit = bits - 1; bit >= 0; bit--) {
						if((code & (1 << bit)) != 0) start++;
						// The last bit selects the leaf slot itself, so no child pair is created
						// for it.
						if(bit == 0) break;
						if(tree[start] == 0) {
							if (nextNode + 2 > tree.length)
								throw rethrow(new IOException());
							tree[start] = (short)nextNode;
							start = nextNode;
							nextNode += 2;
						}
						else if (tree[start] < 0)
							throw rethrow(new IOException());
						else start = tree[start];
					}
					if (tree[start] != 0)
						throw rethrow(new IOException());
					tree[start] = (short)(value | 0x8000);
					code++;
				}
			}
			code <<= 1;
		}
	}	
	/**
	 * Starts at the root pair and follows one input bit per step until it reaches a negative
	 * (leaf) entry. Masking with 0xFFF strips the 0x8000 leaf marker.
	 */
	private int decodeSymbol(short[] tree) throws IOException {
		short value = 0;
		while(value >= 0) {
			if(bitCount == 0) {
				bitBuf = readInputByte();
				bitCount = 8;
			}
			value = tree[value + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;
		}  		   
		return value & 0xFFF;
	}	
	/**
	 * Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times (2 extra bits), 17 writes
	 * 3-10 zeros (3 bits) and 18 writes 11-138 zeros (7 bits); an 18 with extra value 5 gives 16
	 * zeros. A repeat past codeCount, or a 16 with no previous length, raises IOException.
	 */
	private byte[] readCodeLengths(short[] codeTree, 
			int codeCount) throws IOException {
		byte[] codeLengths = new byte[codeCount];
		int index = 0;
		while(index < codeCount) {
	    	int last;
	    	int rep;
	    	int value = decodeSymbol(codeTree);
	    	if(value < 16) {codeLengths[index++] = (byte)value; continue;}
	    	if (value == 16 && index == 0) throw new IOException();
	    	rep = readBits(value == 18 ? 7 : value - 14) + 3;
	    	if(value == 18) rep += 8;
	    	if (rep > codeCount - index) throw new IOException();
	    	last = value > 16 ? 0 : codeLengths[index - 1];
	    	while (rep-- > 0) codeLengths[index++] = (byte)last;
		}		
		return codeLengths;
	}
	/**
	 * Copies byte by byte so that a distance shorter than the length repeats freshly written
	 * bytes; distance 1 with length 4 writes the previous byte four times. It returns true once
	 * the window reaches outLimit, leaving the rest in pending.
	 */
	private boolean copyPending() {
		while(pending-- > 0) {
			window[outPos++] = window[copySrc++];	    	
		    if(copySrc == windowSize) copySrc = 0;	    
	        if (outLimit == outPos) return true;	    			
		}
		return false;	    
	}	
	private boolean inflateBlock() throws IOException {
	    // Finishes a match cut off by the previous read before any new symbol is decoded.
	    if (pending > 0 && copyPending()) return true;
	    while(true) {
	    	int symbol = decodeSymbol(litLenTree);
	    	if(symbol == 256) break;
	    	if(symbol > 256) {
		    	// Symbol 265 maps to index 8: base 11 plus 1 extra bit, for lengths 11-12. Index
		    	// 28 (symbol 285) is exactly 258 with no extra bits.
		    	symbol -= 257;
		    	if (symbol >= lengthBase.length) throw new IOException();
		    	pending = lengthBase[symbol];
		    	if ((symbol > 7) && (symbol != 28)) 
		    		pending += readBits(symbol / 4 - 1);
		    	symbol = decodeSymbol(distTree);    
		    	if (symbol >= distBase.length) throw new IOException();
		    	int distance = distBase[symbol];
		    	// Codes above 3 carry symbol/2 - 1 extra bits; code 6 has base 9 and 2 extra bits,
		    	// covering distances 9-12.
		    	if (symbol > 3)
		    		distance += readBits(symbol / 2 - 1);
		    	if (distance > windowSize) throw new IOException();
		    	copySrc = outPos - distance;
		    	// The source wraps to the end of the window when the distance reaches back past
		    	// index 0.
		    	if (copySrc < 0) copySrc += windowSize;
		    	if (copyPending()) return true;
	    	}
	    	else window[outPos++] = (byte)symbol;
	    	if (outLimit == outPos) return true;
	    }
	    return false;
	}			
	public final int read(byte[] o, int off, int len) {
		try {
		final InflateInputStream iis = this;
		if (iis.raw) {
			// bytePos restarts at zero, so it counts only the inBuf bytes consumed by this call.
			iis.bytePos = 0;
			// Output never crosses the window end in one call. With windowSize 32768, outPos 32000
			// and len 4096, at most 768 bytes are produced, and the next call starts again at 0.
			if (iis.outPos == iis.windowSize) iis.outPos = 0;
			int left = iis.windowSize - iis.outPos;		
			if (len < left) left = len;
			iis.outLimit = iis.outPos + left;		
			final int outStart = iis.outPos;
			// If the setInput slice is empty when the loop condition is checked, the call returns
			// what it has so far, possibly 0.
			read_loop:while (iis.outLimit != iis.outPos && 
					((iis.dataIn != null) || iis.inPos < iis.inEnd)) {
				switch (iis.state) {
					default: 
						break;
					// Uses the fixed code lengths: 8, 9, 7 and 8 bits for symbols 0-143, 144-255,
					// 256-279 and 280-287, and 5 bits for all 32 distance codes. The trees are
					// rebuilt for each fixed block, then control falls into state 4.
					case 1: for(int i = 0; i < 144; i++)
						iis.codeLengths[i] = 8;
						for(int i = 144; i < 256; i++)
							iis.codeLengths[i] = 9;
						for(int i = 256; i < 280; i++)
							iis.codeLengths[i] = 7;
						for(int i = 280; i < 288; i++)
							iis.codeLengths[i] = 8;
						buildTree(iis.codeLengths, 288, iis.litLenTree);				
						for(int i = 0; i < 32; i++)
							iis.codeLengths[i] = 5;
						buildTree(iis.codeLengths, 32, iis.distTree);				
						iis.state = 4;		
					case 4: if (iis.inflateBlock()) break read_loop;
					break;
					
					// Setting bitCount to 0 drops the rest of the current byte to reach a byte
					// boundary. LEN goes into pending, the next 16 bits are read but not compared,
					// and control falls into state 3.
					case 0: iis.bitCount = 0;
					iis.pending = iis.readBits(16);							
					iis.readBits(16);			
					iis.state = 3;	
					case 3: while (iis.pending > 0) {
						iis.pending--;
						iis.window[iis.outPos++] = 
							(byte)iis.readInputByte();
						if (iis.outLimit == iis.outPos) break read_loop;
					}
					break;
					
					// The header counts are stored minus 257, 1 and 4, so 5 bits of value 29 mean
					// 286 literal/length codes.
					case 2: int literalLengthCount = iis.readBits(5) + 257;
					int distanceCount = iis.readBits(5) + 1;				
					int codeLengthCount = iis.readBits(4) + 4;
					for(int i = 0; i < 19; i++) {
						int outputIndex;
						// Maps position i to the code-length order 16, 17, 18, 0, 8, 7, 9, 6, 10,
						// 5, ... 1, 15. Positions at or past codeLengthCount get length 0.
						if(i < 3) outputIndex = i + 16;
						else if(i == 3) outputIndex = 0;				
						else if( (i & 1) == 1) outputIndex = 7 - ((i - 5) >>> 1);
						else outputIndex = 8 + ((i - 4) >>> 1);
						iis.codeLengths[outputIndex] = 
							(byte) ((i < codeLengthCount) ? iis.readBits(3) : 0);
					}
					short codeTree[] = new short[36]; /* (2 * 19) - 2 */
					buildTree(iis.codeLengths, 19, codeTree);	
					// Literal/length and distance lengths are read by separate readCodeLengths
					// calls, so a run of repeats must end within its own table.
					buildTree(iis.readCodeLengths(codeTree, literalLengthCount), literalLengthCount, iis.litLenTree);
					buildTree(iis.readCodeLengths(codeTree, distanceCount), distanceCount, iis.distTree);
					iis.state = 5;
					// Leaving the switch means the end-of-block symbol was read; break read_loop
					// means the window reached outLimit mid-block.
					case 5: if (!iis.inflateBlock()) break;
					break read_loop;
					
					// Reached only when the loop is entered, that is, with output space and input
					// available.
					case 7: return -1;						
				}
				// in raw mode bufLen holds the final-block flag
				if (iis.bufLen == 1) {
					// This call still returns the bytes it produced; the next call returns -1.
					iis.state = 7;
					break;
				}
				// Reads the next block header: one BFINAL bit, then two BTYPE bits that become the
				// next state. Type 3 is reserved and rejected.
				iis.bufLen = iis.readBits(1);			
				iis.state = iis.readBits(2);
				if (iis.state == 3) throw new IOException();
			}
			// A null o, as passed by read(), leaves the bytes only in the window.
			if (o != null) 
				System.arraycopy(iis.window, outStart, o, off, iis.outPos - outStart);
			return iis.outPos - outStart;
		}
		else if (iis.wrapped) {
			if (iis.finished) {
				if (o == null) throw new NullPointerException();
				if (off < 0 || len < 0 || off + len > o.length) 
					throw new IndexOutOfBoundsException();
				if (len == 0) return 0; 
				int range = 0;
				// When the window is drained, one byte is read through read() to refill it. The
				// rest of the call copies only what that refill produced.
				if (iis.bytePos >= iis.bufLen) {					
					int ret;
					if ((ret = iis.read()) < 0) return -1;				
					o[off++] = (byte)ret;
					len--;
					range++;
				}
				int min = Math.min(iis.bufLen - iis.bytePos, len);
				if (min > 0) {
					System.arraycopy(iis.window, iis.bytePos, o, off, min);
					iis.bytePos += min;
				}
				return range + min;
			}
			// At the limit, a non-empty request reports end of stream. Otherwise the request is
			// capped to the bytes left before bufLen, and an end of the underlying stream before
			// the limit is an EOFException.
			if (iis.bytePos == iis.bufLen && len > 0) 
				return -1;
			int ret;
			if ((ret = iis.dataIn.read(
					o, off,
					Math.min(len, iis.bufLen - iis.bytePos))) < 0)
				throw new EOFException();
			iis.bytePos += ret;
			return ret;
		}
		else return iis.readFromBuffer(o, off, len);
		} catch (Throwable t) {
			// read declares no checked exceptions, so rethrow lets an IOException from decoding
			// escape unchanged rather than wrapped.
			throw rethrow(t);
		}
	}
	
	// Rethrows the original throwable unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
