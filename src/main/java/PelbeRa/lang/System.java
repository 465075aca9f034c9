package PelbeRa.lang;

/**
 * <p>The calls of <code>java.lang.System</code> the streams use.</p>
 */
public final class System {
	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
		java.lang.System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static long currentTimeMillis() {
		return java.lang.System.currentTimeMillis();
	}
}
