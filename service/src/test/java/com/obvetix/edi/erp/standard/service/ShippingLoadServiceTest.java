/*
 * Runs ShippingLoadService against an in-memory MongoDB server and a TmsStub on free local ports:
 * each test installs one Item on the configuration bean, calls syncShippingLoad itself, since
 * SpringBootTest does not run EdiApplication.main, and checks the rows the target imported and the
 * log records. Status 900 marks a successful sync and 999 a failed one; every item has rowsLimit
 * 2.
 */
package com.obvetix.edi.erp.standard.service;

import com.mongodb.client.MongoCollection;
import com.obvetix.edi.EdiApplication;
import com.obvetix.edi.base.service.EdiLogService;
import com.obvetix.edi.erp.standard.config.TmsConfiguration;
import com.obvetix.stubs.TmsStub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = EdiApplication.class)
class ShippingLoadServiceTest {

    /** lastUpdated of the first shipping load in the stand-in's data; each next one is an hour later */
    static final long FIRST = 1767225600000L;
    static final long HOUR = 3600000L;

    /**
     * bind() with no address takes a free local port; being static, it is bound before the
     * DynamicPropertySource below reads the port.
     */
    static final InetSocketAddress mongoAddress = new MongoServer(new MemoryBackend()).bind();

    static TmsStub tmsStub;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + mongoAddress.getPort() + "/edi");
    }

    @BeforeAll
    static void startTms() throws IOException {
        // Port 0 lets the system choose; targetUrl and item read the real port back.
        tmsStub = new TmsStub(0);
    }

    @Autowired
    ShippingLoadService shippingLoadService;

    @Autowired
    TmsConfiguration tmsConfiguration;

    @Autowired
    EdiLogService logService;

    @BeforeEach
    void clearImported() {
        // The TmsStub and the MongoDB server live for the whole class, so imported rows are
        // cleared before each test and each test logs under its own api name.
        tmsStub.getImported().clear();
    }

    @Test
    void firstSyncSendsTheOldestRowsAndLogsSuccess() {
        List<Document> log = sync(item("first", null, targetUrl()));
        // Two rows fit rowsLimit: L1001 at FIRST and L1002 at FIRST + HOUR, so toTime is one past
        // the last lastUpdated, FIRST + HOUR + 1.
        assertEquals(List.of("L1001", "L1002"), imported());
        assertEquals(1, log.size());
        assertEquals(900, log.get(0).getInteger("status"));
        assertEquals(new Date(0), log.get(0).getDate("fromTime"));
        assertEquals(new Date(FIRST + HOUR + 1), log.get(0).getDate("toTime"));
    }

    @Test
    void syncResumesFromTheNewestLogRecord() {
        TmsConfiguration.Item afterSuccess = item("after-success", null, targetUrl());
        // Of two success records the one created last counts: the sync starts at its toTime, FIRST
        // + 2 HOUR, inclusive, so L1003 and L1004 follow.
        log(afterSuccess).insertOne(new Document("status", 900).append("created", new Date(1000))
                .append("toTime", new Date(FIRST)));
        log(afterSuccess).insertOne(new Document("status", 900).append("created", new Date(2000))
                .append("toTime", new Date(FIRST + 2 * HOUR)));
        sync(afterSuccess);
        assertEquals(List.of("L1003", "L1004"), imported());

        tmsStub.getImported().clear();
        TmsConfiguration.Item afterError = item("after-error", null, targetUrl());
        // After an error record the sync restarts from its fromTime, and log.get(1) is the new
        // record because the list is sorted by created.
        log(afterError).insertOne(new Document("status", 999).append("created", new Date())
                .append("fromTime", new Date(FIRST + 4 * HOUR)));
        List<Document> log = sync(afterError);
        assertEquals(List.of("L1005", "L1006"), imported());
        assertEquals(new Date(FIRST + 4 * HOUR), log.get(1).getDate("fromTime"));
        assertEquals(new Date(FIRST + 5 * HOUR + 1), log.get(1).getDate("toTime"));
    }

    @Test
    void failingTargetLogsAnError() throws IOException {
        int closedPort;
        // Closing the socket leaves a port with nothing listening, so the post to the target is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<Document> log = sync(item("failing", null, "http://127.0.0.1:" + closedPort + "/import"));
        assertEquals(1, log.size());
        assertEquals(999, log.get(0).getInteger("status"));
        assertTrue(log.get(0).getString("error").contains("Connection refused"));
        assertEquals(new Date(0), log.get(0).getDate("fromTime"));
    }

    @Test
    void baseFilterIsKeptBesideLastUpdated() {
        TmsConfiguration.Item filtered = item("filtered", "{\"customerId\": \"C02\"}", targetUrl());
        sync(filtered);
        assertEquals(List.of("L1002", "L1005"), imported());
        // The second sync resumes after L1005 under the same customerId C02 filter, so only L1007
        // is added; imported is not cleared between the two syncs.
        sync(filtered);
        assertEquals(List.of("L1002", "L1005", "L1007"), imported());
    }

    String targetUrl() {
        return "http://127.0.0.1:" + tmsStub.getPort() + TmsStub.TARGET_PATH;
    }

    TmsConfiguration.Item item(String api, String data, String targetUrl) {
        TmsConfiguration.EndPoint source = new TmsConfiguration.EndPoint();
        source.setUrl("http://127.0.0.1:" + tmsStub.getPort() + TmsStub.SOURCE_PATH);
        if (data != null) {
            // TmsStub's source reads its request from this form parameter.
            source.getParameters().put("data", data);
        }
        TmsConfiguration.EndPoint target = new TmsConfiguration.EndPoint();
        target.setUrl(targetUrl);
        TmsConfiguration.Item item = new TmsConfiguration.Item();
        item.setCustomerId("C01");
        item.setDb("edi");
        item.setApi(api);
        item.setRowsLimit(2);
        item.setSource(source);
        item.setTarget(target);
        return item;
    }

    MongoCollection<Document> log(TmsConfiguration.Item item) {
        return logService.getCollection(item.getDb(), item.getApi());
    }

    List<Document> sync(TmsConfiguration.Item item) {
        // Replacing the items on the shared configuration bean makes the next sync run this item
        // alone.
        tmsConfiguration.setItems(List.of(item));
        shippingLoadService.syncShippingLoad();
        return log(item).find().sort(new Document("created", 1)).into(new ArrayList<>());
    }

    List<String> imported() {
        return tmsStub.getImported().stream().map(row -> row.get("loadNo").asText()).toList();
    }
}
