import java.io.IOException;

/**
 * <p>Reads bounded by the length of a data block.</p>
 */
public interface CountedInput {
	/**
	 * A read past the block's length throws EOFException instead of giving -1.
	 */
	int readCountedByte() throws IOException;

	int readCountedShort() throws IOException;

	int readCountedInt() throws IOException;

	long readCountedLong() throws IOException;

	int skipCounted(int n) throws IOException;
}
