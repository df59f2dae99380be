// Runs Debian's prosody, the chat's XMPP server (ArgoConstants.OPENFIRE_URL/PORT), with stubs/prosody/prosody.cfg.lua, and makes its accounts.
package argostub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** prosody on 127.0.0.1:5222, virtual host "argo"; its data, pid file and log live in target/prosody. */
public final class Prosody {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5222;
    private static final String CONFIG = System.getProperty("argostub.prosody.config", "stubs/prosody/prosody.cfg.lua");

    private final Process process;

    private Prosody(Process process) { this.process = process; }

    /** Starts prosody in the background where it is installed and nothing answers on its port yet; else null. */
    public static Prosody startIfInstalled() throws IOException {
        if (!installed("prosody") || answers()) return null;
        try {
            new ProcessBuilder("bash", new File(new File(CONFIG).getAbsoluteFile().getParentFile(), "certs.sh").getPath())
                    .inheritIO().start().waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Process p = new ProcessBuilder("prosody", "--config", CONFIG, "-F")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && p.isAlive() && !answers(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return new Prosody(p);
    }

    public long pid() { return process.pid(); }

    /** Stops it by its pid (SIGTERM). */
    public void stop() {
        process.destroy();
    }

    /** Creates (or resets) the account user@argo; prosody keeps user names in lower case. */
    public static void register(String user, String password) {
        if (!installed("prosodyctl")) return;
        try {
            new ProcessBuilder("prosodyctl", "--config", CONFIG, "register", user, "argo", password)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("prosodyctl register " + user + ": " + e);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean installed(String command) {
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            if (new File(dir, command).canExecute()) return true;
        }
        return false;
    }
}
