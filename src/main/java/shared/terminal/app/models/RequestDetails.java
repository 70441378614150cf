/*
 * Pairs the HTTP method with the path a request used, both fixed at construction.
 */
package shared.terminal.app.models;

/** Which request an answer belongs to. */
public class RequestDetails {
    public final String method, path;

    public RequestDetails(String method, String path) {
        this.method = method;
        this.path = path;
    }
}
