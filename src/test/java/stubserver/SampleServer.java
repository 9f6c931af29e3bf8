package stubserver;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Starts the stub server once per test JVM on port 8765 (the port that the tests'
 * config.properties names) with the sample building of src/test/resources/sample.
 * Robolectric loads this class once per sandbox and plain JUnit tests load it once more, so the
 * running server is known JVM-wide (in the system properties, by a Runnable that stops it): a
 * start from another class loader stops that server and starts its own on the port.
 */
public final class SampleServer {

    private static final String RUNNING = "stubserver.SampleServer.running";

    private static StubServer server;
    private static Runnable stopper;

    private SampleServer() {
    }

    public static StubServer start() throws Exception {
        Properties properties = System.getProperties();
        // The system properties are one object shared by every class loader, so starts from two
        // sandboxes cannot interleave.
        synchronized (properties) {
            // This compares by reference: a stopper from another loader means that loader's server
            // holds the port.
            if (server == null || properties.get(RUNNING) != stopper) {
                stop();
                server = new StubServer(sampleDir(), StubServer.DEFAULT_PORT);
                server.start();
                // The stopper is kept as a Runnable, a type all loaders share, because another
                // loader's StubServer could not be cast here.
                stopper = server::stop;
                properties.put(RUNNING, stopper);
            }
            return server;
        }
    }

    /**
     * Stops the running server (a test of the SDK with its servers down); the next
     * {@link #start()} starts a new one.
     */
    public static void stop() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object running = properties.remove(RUNNING);
            if (running != null) {
                ((Runnable) running).run();
            }
            server = null;
        }
    }

    private static File sampleDir() throws URISyntaxException {
        return new File(SampleServer.class.getResource("/sample").toURI());
    }
}
