/*
 * Gives the MongoDB collection named api in database db of the injected client; the sync tests
 * read each item's log from its db and api.
 */
package com.obvetix.edi.base.service;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The log collections of the syncs, in MongoDB
 */
@Service
public class EdiLogService {

    @Autowired
    MongoClient mongoClient;

    public MongoCollection<Document> getCollection(String db, String api) {
        return mongoClient.getDatabase(db).getCollection(api);
    }
}
