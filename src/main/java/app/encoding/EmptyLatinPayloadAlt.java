package app.encoding;

import java.nio.charset.StandardCharsets;

/**
 * A payload over the given bytes that supplies the ISO-8859-1 bytes of an empty string.
 * 
 * @see BytePayload
 */
final class EmptyLatinPayloadAlt extends BytePayload {

	/**
	 * Creates a new payload using the specified byte array.
	 * @param raw the byte array to be used
	 */
	EmptyLatinPayloadAlt(final byte[] raw) {
		super(raw);
	}

	@Override
	protected final byte[] getEmptyBytes() {
		return "".getBytes(StandardCharsets.ISO_8859_1);
	}
}
