// Stands in for the app's REST server (and, later, its matching server and XMPP set-up): starts them on 127.0.0.1 and prints their addresses.
package argostub;

import java.io.IOException;

/** One command for all stand-in servers: {@code java argostub.StubServers [restPort]} (or -Dargostub.rest.port=N; 0 = any free port). */
public final class StubServers {
    public final RestServer rest;

    private StubServers(RestServer rest) { this.rest = rest; }

    public static StubServers start(int restPort) throws IOException {
        return new StubServers(new RestServer(restPort).start());
    }

    public void stop() { rest.stop(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("argostub.rest.port", 0);
        StubServers s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("REST server: " + s.rest.url());
        System.out.flush();
        // the HTTP dispatcher thread keeps the process alive until it is killed
    }
}
