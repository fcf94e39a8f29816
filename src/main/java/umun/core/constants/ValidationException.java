package umun.core.constants;

import org.springframework.http.HttpStatus;

/**
 * A refused request; the controllers answer with its message and HTTP status.
 */
public class ValidationException extends Exception {

    /**
     * Status sent back to the client, while the message becomes the response body.
     */
    private final HttpStatus httpStatus;

    public ValidationException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
