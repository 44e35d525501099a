/*
 * Unchecked codec failure whose cause is kept in its own field and returned by the overridden
 * getCause.
 */
package app.codec;

public class CodecException extends IllegalStateException {
    private Throwable cause;

    CodecException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
