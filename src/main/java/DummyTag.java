/**
 * <p>Marker type of the package constructor of
 * <code>NotifyDestroyTask</code>.</p>
 */
class DummyTag{}
