package spark.embeddedserver.jetty;

import org.eclipse.jetty.server.Server;

/**
 * Simple functional interface for creating a customized {@link Server}.
 * The implementer must return a Jetty {@link Server}.
 *
 * @see Server
 */
@FunctionalInterface
public interface JettyServerFactory {

    /**
     * Creates a new {@link Server} instance.
     *
     * @param maxThreads
     *            max threads
     * @param minThreads
     *            min threads
     * @param threadTimeoutMillis
     *            thread timeout in milliseconds
     *
     * @return a new Server with the given properties
     */
    Server create(int maxThreads, int minThreads, int threadTimeoutMillis);

}
