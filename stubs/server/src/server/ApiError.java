/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

/**
 * A failed request. Normally it becomes an XML reply with the given status code (HTTP 200);
 * httpCode != 0 asks for a plain HTTP error instead (used for HTTP basic authentication).
 */
final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final int httpCode;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
        this.httpCode = 0;
    }

    private ApiError(int httpCode, int status, String message) {
        super(message);
        this.status = status;
        this.httpCode = httpCode;
    }

    /** HTTP 401 with a WWW-Authenticate: Basic challenge; the XML body carries status 401. */
    static ApiError unauthorized(String message) {
        return new ApiError(401, 401, message);
    }
}
