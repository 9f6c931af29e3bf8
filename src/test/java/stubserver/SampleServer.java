package stubserver;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Starts the stub server once per test JVM on port 8765 (the port that the tests'
 * config.properties names) with the sample building of src/test/resources/sample.
 */
public final class SampleServer {

    private static StubServer server;

    private SampleServer() {
    }

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(sampleDir(), StubServer.DEFAULT_PORT);
            server.start();
        }
        return server;
    }

    /**
     * Stops the server, for tests of a server that is down; the next {@link #start()} starts a new one.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static File sampleDir() throws URISyntaxException {
        return new File(SampleServer.class.getResource("/sample").toURI());
    }
}
