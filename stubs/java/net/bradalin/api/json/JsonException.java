/* Stand-in for the service client library's JSON parse error. */
package net.bradalin.api.json;

public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }
}
