/*
 * Stand-in for the service client library's HTTP error: the status the in-process service
 * (StandInService) answers with, one subclass a status that the app tells apart.
 */
package net.bradalin.api.http.errors;

import java.io.IOException;

public class HttpException extends IOException {
    public final int status;

    public HttpException(int status, String message) {
        super(status + " " + message);
        this.status = status;
    }

    public static class NoContent extends HttpException {
        public NoContent(String message) { super(204, message); }
    }

    public static class Unauthorized extends HttpException {
        public Unauthorized(String message) { super(401, message); }
    }

    public static class Forbidden extends HttpException {
        public Forbidden(String message) { super(403, message); }
    }

    public static class NotFound extends HttpException {
        public NotFound(String message) { super(404, message); }
    }

    public static class Conflict extends HttpException {
        public Conflict(String message) { super(409, message); }
    }
}
