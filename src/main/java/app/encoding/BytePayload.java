/*
 * Keeps a raw byte array exactly as passed, uncopied, for subclasses that supply empty bytes.
 */
package app.encoding;

abstract class BytePayload {

	protected final byte[] raw;

	BytePayload(final byte[] raw) {
		this.raw = raw;
	}

	protected abstract byte[] getEmptyBytes();
}
