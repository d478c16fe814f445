/*
 * Pins the SQL text WhereBuilder renders from maps with $-operators: logical operators, IN lists,
 * column renaming and typing, escaping, dates and nesting.
 */
package com.obvetix.cbt.service;

import groovy.lang.ObjectRange;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WhereBuilderTest {

    @Test
    void fieldsAndLogicalOperators() {
        // LinkedHashMap fixes the order of the top-level clauses; the nested customer map
        // contributes its own keys, so name appears without a customer prefix.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("customer", Map.of("name", "acme"));
        doc.put("$or", List.of(Map.of("age", Map.of("$gt", 5)), Map.of("status", 1)));
        doc.put("$and", List.of(Map.of("a", 1), Map.of("b", 2)));
        doc.put("weight", Map.of("$not", Map.of("$lte", 2.5)));
        assertEquals("((`name` = 'acme') AND (((`age` > 5)) OR (`status` = 1)) AND ((`a` = 1) AND (`b` = 2))"
                + " AND (!((`weight` <= 2.5))))", WhereBuilder.start(doc).toString());
    }

    @Test
    void inTakesListsArraysAndRanges() {
        assertEquals("((`id` IN (1,2,3)))", WhereBuilder.start("id", Map.of("$in", List.of(1, 2, 3))).toString());
        assertEquals("((`id` IN (1,2,3)))", WhereBuilder.start("id", Map.of("$in", new Integer[]{1, 2, 3})).toString());
        // Groovy's ObjectRange(1, 3) includes both ends, giving 1,2,3 like the list and the array;
        // a range inside a list is expanded too, and an empty list renders FALSE.
        assertEquals("((`id` IN (1,2,3)))", WhereBuilder.start("id", Map.of("$in", new ObjectRange(1, 3))).toString());
        assertEquals("((`id` IN (1,2,5)))",
                WhereBuilder.start("id", Map.of("$in", List.of(new ObjectRange(1, 2), 5))).toString());
        assertEquals("((FALSE))", WhereBuilder.start("id", Map.of("$in", List.of())).toString());
    }

    @Test
    void fieldMapTypeMapAndPrefix() {
        WhereBuilder builder = WhereBuilder.start().add("age", "7").add("name", Map.of("$like", "a%"))
                .fieldMap(Map.of("name", "full_name")).fieldTypeMap(Map.of("age", Integer.class)).prefix("t");
        // age goes through Integer, so the string "7" renders unquoted; name becomes full_name and
        // t qualifies each column. Plain values get no parentheses, operator maps do.
        assertEquals("(t.`age` = 7 AND (t.`full_name` LIKE 'a%'))", builder.toString());
    }

    @Test
    void valuesAndIdentifiersAreEscaped() {
        // In Java source the input has one backslash and the expected text two: backticks, quotes
        // and backslashes are each doubled.
        assertEquals("(`na``me` = 'O''Brien \\\\ x')", WhereBuilder.start("na`me", "O'Brien \\ x").toString());
    }

    @Test
    void datesBecomeUnixTime() {
        // 86400000 ms is 86400 s; the LocalDateTime case gives the same only if it is converted at
        // offset zero.
        assertEquals("(`at` = FROM_UNIXTIME(86400))", WhereBuilder.start("at", new Date(86400000L)).toString());
        assertEquals("(`at` = FROM_UNIXTIME(86400))",
                WhereBuilder.start("at", LocalDateTime.of(1970, 1, 2, 0, 0)).toString());
        assertEquals("(`at` = FROM_UNIXTIME(86400))", WhereBuilder.start("at", new Timestamp(86400000L)).toString());
    }

    @Test
    void otherValueTypesAndNull() {
        UUID id = new UUID(0, 1);
        // A one-element Set keeps the output order fixed; a UUID renders as its quoted string form
        // and null as IS NULL.
        WhereBuilder builder = WhereBuilder.start("id", Map.of("$ne", id)).add("ref", Map.of("$in", Set.of(id)))
                .add("closedAt", null);
        assertEquals("((`id` != '00000000-0000-0000-0000-000000000001')"
                + " AND (`ref` IN ('00000000-0000-0000-0000-000000000001')) AND `closedAt` IS NULL)", builder.toString());
    }

    @Test
    void pushNestsUntilPop() {
        // push makes the following add apply under age until pop returns to the top level.
        WhereBuilder builder = WhereBuilder.start().push("age").add("$gt", 5).pop().add("status", 1);
        assertEquals("((`age` > 5) AND `status` = 1)", builder.toString());
    }
}
