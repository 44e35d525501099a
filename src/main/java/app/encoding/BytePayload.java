package app.encoding;

/**
 * A payload over raw bytes; subclasses supply the bytes of an empty string.
 */
abstract class BytePayload {

	protected final byte[] raw;

	BytePayload(final byte[] raw) {
		this.raw = raw;
	}

	protected abstract byte[] getEmptyBytes();
}
