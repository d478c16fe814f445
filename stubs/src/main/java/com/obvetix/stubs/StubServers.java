package com.obvetix.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;

/**
 * Stand-ins for the servers that the service talks to, on 127.0.0.1: MongoDB (the in-memory mongo-java-server) on
 * port 27017, and the TMS source and target APIs ({@link TmsStub}) on port 8090.
 */
public class StubServers {

    public static void main(String[] args) throws IOException {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
        TmsStub tmsStub = new TmsStub(8090);
        System.out.println("MongoDB stand-in on 127.0.0.1:27017; TMS source on http://127.0.0.1:" + tmsStub.getPort()
                + TmsStub.SOURCE_PATH + ", target on http://127.0.0.1:" + tmsStub.getPort() + TmsStub.TARGET_PATH);
    }
}
