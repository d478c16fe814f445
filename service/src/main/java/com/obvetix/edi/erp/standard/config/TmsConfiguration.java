/*
 * Binds the settings under tms into a list of Items, each naming a customer, a log location, a row
 * limit and source and target end points; collections start non-null so callers can add to them,
 * as the service test does with parameters.
 */
package com.obvetix.edi.erp.standard.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The TMS items to sync, from the settings under tms
 */
@Configuration
@ConfigurationProperties(prefix = "tms")
public class TmsConfiguration {

    /**
     * Starts empty, so the getter gives no null when no items are set; setItems replaces the whole
     * list, as the service test does on the running bean.
     */
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * One sync: where its log is, where its rows come from and where they go
     */
    public static class Item {
        private String customerId;
        /**
         * db and api name the MongoDB database and collection of the item's log, as read through
         * EdiLogService.getCollection.
         */
        private String db;
        private String api;
        /**
         * An Integer, so an unset limit stays null; the service test sets 2 and expects two rows a
         * sync.
         */
        private Integer rowsLimit;
        private EndPoint source;
        private EndPoint target;

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public String getDb() {
            return db;
        }

        public void setDb(String db) {
            this.db = db;
        }

        public String getApi() {
            return api;
        }

        public void setApi(String api) {
            this.api = api;
        }

        public Integer getRowsLimit() {
            return rowsLimit;
        }

        public void setRowsLimit(Integer rowsLimit) {
            this.rowsLimit = rowsLimit;
        }

        public EndPoint getSource() {
            return source;
        }

        public void setSource(EndPoint source) {
            this.source = source;
        }

        public EndPoint getTarget() {
            return target;
        }

        public void setTarget(EndPoint target) {
            this.target = target;
        }
    }

    /**
     * An http end point
     */
    public static class EndPoint {
        private String url;
        /**
         * LinkedHashMaps keep the configured order of parameters and headers, and start empty so
         * callers can put into them without a null check.
         */
        private Map<String, Object> parameters = new LinkedHashMap<>();
        private Map<String, String> headers = new LinkedHashMap<>();

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }

        public void setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }
    }
}
