/*
 * Runs the shared store cases against SidebarLimitMongoDao over an in-memory MongoDB server bound
 * to a local address, using database auth.
 */
package jallalor.auth.access.backend.sidebar;

import org.junit.After;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import jallalor.auth.access.backend.sidebar.dao.ISidebarLimitDao;
import jallalor.auth.access.backend.sidebar.dao.SidebarLimitMongoDao;

public class SidebarLimitMongoDaoTest extends SidebarStoreCases {

    /**
     * JUnit creates an instance per test method, so each test gets its own empty memory backend.
     */
    private final MongoServer server = new MongoServer(new MemoryBackend());
    private MongoClient client;

    @Override
    protected ISidebarLimitDao initStore() {
        client = new MongoClient(new ServerAddress(server.bind()));
        SidebarLimitMongoDao dao = new SidebarLimitMongoDao();
        dao.setMongoTemplate(new MongoTemplate(client, "auth"));
        dao.init();
        return dao;
    }

    @Override
    protected void initAgain(ISidebarLimitDao store) {
        ((SidebarLimitMongoDao) store).init();
    }

    /**
     * Closes the client before shutting down the server it points at.
     */
    @After
    public void stop() {
        client.close();
        server.shutdownNow();
    }
}
