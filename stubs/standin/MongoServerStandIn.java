/*
 * Stand-in of the MongoDB server, which can't be had here: mongo-java-server with its memory backend,
 * started on the host and port of the settings for the "mongo" profile. Its data lives as long as the process.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

    private final MongoServer server = new MongoServer(new MemoryBackend());

    public MongoServerStandIn(String host, int port) {
        server.bind(host, port);
    }

    public void shutdown() {
        server.shutdownNow();
    }
}
