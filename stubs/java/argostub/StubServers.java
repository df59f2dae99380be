// Stands in for the app's REST server and its matching server (and, later, its XMPP set-up): starts them on 127.0.0.1 and prints their addresses.
package argostub;

import java.io.IOException;

/** One command for all stand-in servers: {@code java argostub.StubServers [restPort]} (or -Dargostub.rest.port=N, -Dargostub.match.port=N; 0 = any free port). */
public final class StubServers {
    public final RestServer rest;
    public final MatchServer match;

    private StubServers(RestServer rest) throws IOException {
        this.rest = rest;
        match = MatchServer.start(rest, Integer.getInteger("argostub.match.port", 0));
    }

    public static StubServers start(int restPort) throws IOException {
        return new StubServers(new RestServer(restPort).start());
    }

    public void stop() { rest.stop(); match.close(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("argostub.rest.port", 0);
        StubServers s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("REST server: " + s.rest.url());
        System.out.println("Matching server: " + s.match.url());
        System.out.flush();
        // the HTTP dispatcher thread keeps the process alive until it is killed
    }
}
