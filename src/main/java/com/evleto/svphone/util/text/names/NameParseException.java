package com.evleto.svphone.util.text.names;

/**
 * An unchecked exception, so callers need not declare it. All four constructors pass their message
 * and cause straight to RuntimeException.
 */
public final class NameParseException extends RuntimeException {
    
    private static final long serialVersionUID = -2375904385006224156L;

    public NameParseException() {
        super();
    }

    public NameParseException(String message) {
        super(message);
    }

    public NameParseException(Throwable cause) {
        super(cause);
    }

    public NameParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
