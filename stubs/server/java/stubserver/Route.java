// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

/**
 * One endpoint of the stand-in: `/app/api-<name>` is dispatched by StubServer to the Route
 * registered under <name>. A Route reads the Request and the Store and returns a Response.
 */
public interface Route {

    Response handle(Request request) throws Exception;
}
