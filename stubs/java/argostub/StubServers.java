// Stands in for the app's REST server and its matching server, and runs the chat's XMPP server (prosody, where installed): starts them on 127.0.0.1 and prints their addresses.
package argostub;

import java.io.IOException;

/** One command for all stand-in servers: {@code java argostub.StubServers [restPort]} (or -Dargostub.rest.port=N, -Dargostub.match.port=N; 0 = any free port). */
public final class StubServers {
    public final RestServer rest;
    public final MatchServer match;
    /** The prosody started here, or null (not installed, or already running). */
    public final Prosody prosody;

    private StubServers(RestServer rest, Prosody prosody) throws IOException {
        this.rest = rest;
        this.prosody = prosody;
        match = MatchServer.start(rest, Integer.getInteger("argostub.match.port", 0));
    }

    public static StubServers start(int restPort) throws IOException {
        Prosody prosody = Prosody.startIfInstalled();
        RestServer rest = new RestServer(restPort);
        rest.setAccountListener(Prosody::register);   // the XMPP account of each new app account
        return new StubServers(rest.start(), prosody);
    }

    public void stop() {
        rest.stop();
        match.close();
        if (prosody != null) prosody.stop();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("argostub.rest.port", 0);
        StubServers s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("REST server: " + s.rest.url());
        System.out.println("Matching server: " + s.match.url());
        System.out.println("XMPP server: " + Prosody.HOST + ":" + Prosody.PORT + " (host argo"
                + (s.prosody != null ? ", prosody pid " + s.prosody.pid() : ", not started here") + ")");
        System.out.flush();
        // the HTTP dispatcher thread keeps the process alive until it is killed
    }
}
