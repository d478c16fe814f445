/*
 * Runs an incremental copy from a source endpoint to a target endpoint for each configured item,
 * and uses a MongoDB log collection as the time watermark. syncShippingLoad starts one syncItem
 * task per item and waits for all of them. Each task reads the newest log record to pick its start
 * time, posts a lastUpdated filter to the source, and forwards the returned result array to the
 * target. It then writes a success record (status 900) whose toTime becomes the next start, or an
 * error record (status 999) that keeps fromTime so the next run retries the same window.
 */
package com.obvetix.edi.erp.standard.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvetix.cbt.general.ResponseMessage;
import com.obvetix.cbt.util.WebUtil;
import com.obvetix.edi.base.service.EdiLogService;
import com.obvetix.edi.erp.standard.config.TmsConfiguration;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;

/**
 * Needs Spring to call afterPropertiesSet before any sync runs, because objectMapper is null until
 * then.
 */
@Service
public class ShippingLoadService implements InitializingBean {
    final static Logger logger = LoggerFactory.getLogger(ShippingLoadService.class);

    @Autowired
    TmsConfiguration tmsConfiguration;

    @Autowired
    EdiLogService logService;

    @Autowired
    MappingJackson2HttpMessageConverter messageConverter;

    ObjectMapper objectMapper;


    @Override
    public void afterPropertiesSet() throws Exception {
        // Reuses the mapper from Spring's JSON converter, so parsing here follows the same Jackson
        // configuration as the web layer.
        objectMapper = messageConverter.getObjectMapper();
    }

    public void syncShippingLoad() {
        List<TmsConfiguration.Item> itemList = tmsConfiguration.getItems();
        // With no configured items, nothing runs and no log is written.
        if (itemList.size() > 0) {
            int length = itemList.size();
            CompletableFuture[] futureItems = new CompletableFuture[length];
            for (int i = 0; i < length; i++) {
                TmsConfiguration.Item item = itemList.get(i);
                // supplyAsync without an executor returns at once and runs the task on the common
                // ForkJoinPool, so all items sync concurrently.
                futureItems[i] = syncItem(item);
            }
            try {
                // Blocks until every item finishes; each task catches its own errors, so this
                // mostly guards against interruption.
                CompletableFuture.allOf(futureItems).get();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private CompletableFuture syncItem(TmsConfiguration.Item item) {
        return CompletableFuture.supplyAsync(new Supplier<Void>() {
            @Override
            public Void get() {
                Date maxTime = null;
                MongoCollection<Document> logCollection = logService.getCollection(item.getDb(), item.getApi());
                // The newest record by created time decides the watermark, whether it was a
                // success or an error.
                FindIterable<Document> iterable = logCollection.find().sort(new Document("created", -1));
                Document record = iterable.first();
                if (record != null) {
                    int status = record.getInteger("status");
                    // For example, a last success with toTime T makes this run query lastUpdated
                    // >= T, while a last error with fromTime F retries from F.
                    if (status == 900) {
                        maxTime = record.getDate("toTime");
                    } else {
                        maxTime = record.getDate("fromTime");
                    }
                } else {
                    // With no log yet, the start time is the epoch, so the first run asks for
                    // everything.
                    maxTime = new Date(0); //1970-01-01T00:00:00Z
                }

                if (maxTime != null) {
                    String body = null;
                    Date fromTime = maxTime;
                    Date toTime = null;
                    try {
                        TmsConfiguration.EndPoint source = item.getSource();
                        // The configured "data" parameter is an optional JSON object used as the
                        // filter template; a non-object value fails the cast and goes to the catch
                        // below.
                        String filter = (String) source.getParameters().get("data");
                        ObjectNode sourceFilterNode = null;
                        if (filter != null && filter.length() > 0) {
                            sourceFilterNode = (ObjectNode) objectMapper.readTree(filter);
                        } else {
                            sourceFilterNode = JsonNodeFactory.instance.objectNode();
                        }

                        // Replaces any lastUpdated in the template with epoch milliseconds;
                        // because it is $gte, records stamped exactly at the boundary are fetched
                        // again next run.
                        sourceFilterNode.set("lastUpdated", JsonNodeFactory.instance.objectNode().put("$gte",
                                fromTime.getTime()));
                        ObjectNode sourceDataNode = JsonNodeFactory.instance.objectNode();
                        sourceDataNode.set("filter", sourceFilterNode);
                        // rowsLimit is sent only when it is set and positive.
                        if (item.getRowsLimit() != null && item.getRowsLimit() > 0) {
                            sourceDataNode.set("rowsLimit", JsonNodeFactory.instance.numberNode(item.getRowsLimit()));
                        }
                        // Copies the configured parameters so the shared config map is not
                        // changed, then swaps in the wrapped filter as "data".
                        Map<String, Object> parameters = new LinkedHashMap<>(source.getParameters());
                        parameters.put("data", sourceDataNode.toString());
                        body = WebUtil.httpPost(source.getUrl(), parameters, source.getHeaders());
                        if (body != null && body.length() > 0) {
                            // strip a leading byte order mark
                            if (body != null && body.startsWith("\ufeff")) {
                                body = body.substring(1);
                            }
                            JsonNode bodyNode = objectMapper.readTree(body);
                            if (bodyNode.get("code").asText().equals(ResponseMessage.SUCCESS_CODE)) {
                                JsonNode dataNode = bodyNode.get("data");
                                // Uses the source's own toTime when it reports one; otherwise the
                                // window does not advance past fromTime.
                                if (dataNode.has("toTime")) {
                                    toTime = new Date(dataNode.get("toTime").asLong());
                                } else {
                                    toTime = fromTime;
                                }
                                ArrayNode postData = (ArrayNode) dataNode.get("result");
                                // A missing or empty result writes no log, so the next run starts
                                // again from the same fromTime.
                                if (postData != null && postData.size() > 0) {
                                    TmsConfiguration.EndPoint target = item.getTarget();
                                    ResponseEntity<String> responseEntity = WebUtil.postJson(target.getUrl(), postData.toString(), target.getHeaders());
                                    String responseBody = responseEntity.getBody();
                                    JsonNode responseNode = objectMapper.readTree(responseBody);
                                    // On target success, a success record moves the watermark to
                                    // toTime; on failure, the error record stores the source body,
                                    // not the target response.
                                    if (responseNode.get("code").asText().equals(ResponseMessage.SUCCESS_CODE)) {
                                        //导入成功
                                        recordSuccessLog(logCollection, item, fromTime, toTime);
                                    } else {
                                        //导入失败
                                        recordErrorLog(logCollection, item, responseNode.get("msg").asText(), body, fromTime);
                                    }
                                }

                            } else {
                                // The source itself answered with a non-success code.
                                recordErrorLog(logCollection, item, bodyNode.get("msg").asText(), body, fromTime);
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // Any exception, whether network, parsing or a cast, is logged and
                        // recorded against this window's fromTime.
                        recordErrorLog(logCollection, item, e.getMessage(), body, fromTime);
                    }
                } else {
                    // Reached when the newest record lacks the date field its status calls for,
                    // such as a 900 record without toTime; nothing is fetched.
                    logger.error(MessageFormat.format("处理日志{0}未记录当次同步得到数据的最大时间", item.getApi()));
                }
                return null;
            }
        });
    }

    /**
     * Upserts on status, customerId and fromTime, so repeated failures for one window replace a
     * single record instead of piling up; the fresh created time keeps it newest.
     */
    private void recordErrorLog(MongoCollection<Document> collection, TmsConfiguration.Item item, String error, String body, Date fromTime) {
        Document doc = new Document();
        doc.put("customerId", item.getCustomerId());
        doc.put("status", 999);
        doc.put("created", new Date());
        doc.put("from", item.getSource().getUrl());
        doc.put("to", item.getTarget().getUrl());
        doc.put("error", error);
        doc.put("body", body);
        doc.put("fromTime", fromTime);
        collection.replaceOne((BasicDBObject) BasicDBObjectBuilder.start()
                        .add("status", 999)
                        .add("customerId", item.getCustomerId())
                        .add("fromTime", fromTime)
                        .get(),
                doc, new ReplaceOptions().upsert(true));
    }

    /**
     * Appends rather than upserts, so each success stays in the log, and its toTime is the start
     * time for the item's next run.
     */
    private void recordSuccessLog(MongoCollection<Document> collection, TmsConfiguration.Item item, Date fromTime, Date toTime) {
        Document doc = new Document();
        doc.put("customerId", item.getCustomerId());
        doc.put("status", 900);
        doc.put("created", new Date());
        doc.put("from", item.getSource().getUrl());
        doc.put("to", item.getTarget().getUrl());
        doc.put("fromTime", fromTime);
        if (toTime != null) {
            doc.put("toTime", toTime);
        }
        collection.insertOne(doc);
    }

}
