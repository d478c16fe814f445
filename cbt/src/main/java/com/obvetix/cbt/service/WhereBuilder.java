/*
 * Builds a nested map of conditions, keyed by column names and operator strings such as $gt, $in,
 * $and and $not, and renders it as SQL condition text with the values written inline as literals.
 * start, add and append fill the map; push opens a nested map under a key and makes it the target
 * of later adds until pop returns to its parent. toString walks the root with the inner SqlObject
 * renderer, which applies the builder's prefix, fieldMap and fieldTypeMap to quote columns and
 * convert values. convertToString formats each value by its class. Each rendered group is wrapped
 * in parentheses and joined with AND.
 */
package com.obvetix.cbt.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import groovy.lang.ObjectRange;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class WhereBuilder {

    /**
     * Path of open maps: the first element is the root returned by get, and the last is the one
     * add writes into. It never becomes empty, because pop refuses to remove the root.
     */
    private final LinkedList<SqlObject> _stack;
    private Map<String, String> fieldMap;
    private Map<String, Class> fieldTypeMap;


    public WhereBuilder() {
        _stack = new LinkedList<SqlObject>();
        _stack.add(new SqlObject());
    }

    public static WhereBuilder start() {
        return new WhereBuilder();
    }

    public static WhereBuilder start(String key, Object val) {
        return new WhereBuilder().add(key, val);
    }

    public static WhereBuilder start(Map documentAsMap) {
        WhereBuilder builder = new WhereBuilder();
        Iterator<Map.Entry> i = documentAsMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = i.next();
            // Each entry goes through put, so nested maps and lists of maps in the given map are
            // copied into SqlObject instances that the renderer recognises.
            builder.add(entry.getKey().toString(), entry.getValue());
        }
        return builder;
    }

    public WhereBuilder append(String key, Object val) {
        _cur().put(key, val);
        return this;
    }

    public WhereBuilder add(String key, Object val) {
        return append(key, val);
    }


    public WhereBuilder push(String key) {
        SqlObject o = new SqlObject();

        // SqlObject.put copies a map value into a fresh SqlObject, so the instance actually stored
        // under the key is read back and pushed, not o.
        _cur().put(key, o);

        _stack.addLast((SqlObject) _cur().get(key));

        return this;
    }

    public WhereBuilder pop() {
        if (_stack.size() <= 1) {
            throw new IllegalArgumentException("can't pop last element");
        }

        _stack.removeLast();

        return this;
    }

    public WhereBuilder fieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
        return this;
    }

    public WhereBuilder fieldTypeMap(Map<String, Class> fieldTypeMap) {
        this.fieldTypeMap = fieldTypeMap;
        return this;
    }

    public WhereBuilder prefix(String prefix) {
        // For example, a prefix of t makes each column render as t.`name`.
        this.prefix = prefix + ".";
        return this;
    }

    public Map get() {
        return _stack.getFirst();
    }

    @Override
    public String toString() {
        return get().toString();
    }

    public boolean isEmpty() {
        // True only when the root holds no entries. A push at any depth already counts, because it
        // places an entry in the root.
        return _stack.getFirst().size() == 0;
    }

    private Map _cur() {
        return _stack.getLast();
    }

    private String prefix = "";


    public static final String GT = "$gt";
    public static final String GTE = "$gte";
    public static final String LT = "$lt";
    public static final String LTE = "$lte";
    public static final String EQ = "$eq";
    public static final String NE = "$ne";
    public static final String LIKE = "$like";
    public static final String IN = "$in";
    public static final String AND = "$and";
    public static final String OR = "$or";
    public static final String NOT = "$not";

    /**
     * Renames the field through fieldMap when an entry exists and otherwise keeps it, then wraps
     * it in backticks; for example, a field a`b becomes `a``b`.
     */
    private String mapField(String field) {
        String value = null;
        if (fieldMap != null) {
            value = fieldMap.get(field);
        }
        if (value == null) {
            value = field;
        }

        // backticks inside an identifier are doubled so it cannot break out of the quoting
        return "`" + value.replace("`", "``") + "`";
    }


    private Class mapFieldType(String field) {
        Class value = null;
        if (fieldTypeMap != null) {
            value = fieldTypeMap.get(field);
        }
        // Null when no type is configured for the field, in which case convertToString keeps the
        // value's own class.
        return value;
    }

    private static final List<String> CONDITIONAL_OPERATORS;

    static {
        // $and, $or and $not are left out because the renderer treats them as grouping keys, not
        // as comparisons on a column.
        CONDITIONAL_OPERATORS = Arrays.asList(GT,GTE, LT, LTE, EQ, NE, LIKE, IN);
    }

    private static final Map<String, String> conditionFormatMap;

    static {
        conditionFormatMap = new HashMap<String, String>();

        conditionFormatMap.put(GT, "%1$s > %2$s");
        conditionFormatMap.put(GTE, "%1$s >= %2$s");
        conditionFormatMap.put(LT, "%1$s < %2$s");
        conditionFormatMap.put(LTE, "%1$s <= %2$s");
        conditionFormatMap.put(EQ, "%1$s = %2$s");
        conditionFormatMap.put(NE, "%1$s != %2$s");
        conditionFormatMap.put(LIKE, "%1$s LIKE %2$s");
        conditionFormatMap.put(IN, "%1$s IN %2$s");
    }

    private static final Map<Class, String> stringFormatMap;

    static {
        stringFormatMap = new HashMap<Class, String>();

        stringFormatMap.put(Boolean.class, "%1$b");
        stringFormatMap.put(Character.class, "'%1$s'");
        stringFormatMap.put(Byte.class, "%1$d");
        stringFormatMap.put(Short.class, "%1$d");
        stringFormatMap.put(Integer.class, "%1$d");
        stringFormatMap.put(Long.class, "%1$d");
        stringFormatMap.put(Float.class, "%1$s");
        stringFormatMap.put(Double.class, "%1$s");
        stringFormatMap.put(BigDecimal.class, "%1$s");
        // Dates are written as epoch seconds wrapped in FROM_UNIXTIME. The quoted formats for
        // Character, String and Map have their contents escaped in convertToString.
        stringFormatMap.put(LocalDateTime.class, "FROM_UNIXTIME(%1$d)");
        stringFormatMap.put(Date.class, "FROM_UNIXTIME(%1$d)");
        stringFormatMap.put(String.class, "'%1$s'");
        stringFormatMap.put(Map.class, "'%1$s'");
    }

    private static String parenthesis(final String value) {
        return "(" + value + ")";
    }

    private static boolean isOperator(String value) {
        return CONDITIONAL_OPERATORS.indexOf(value) != -1;
    }

    private static boolean isPrimitive(Object o) {
        // A value whose class is listed above, or that is neither a collection, a map nor an
        // array, is formatted as one literal. A map implementation such as LinkedHashMap is not
        // listed under its own class, so it does not count.
        return stringFormatMap.containsKey(o.getClass()) || !(o instanceof Collection || o instanceof Map || o.getClass().isArray());
    }

    @SuppressWarnings("unchecked")
    private static String convertToConditionString(String op, String columnName, Object value, Class toClass) {
        if (isPrimitive(value)) {
            return String.format(conditionFormatMap.get(op), columnName, convertToString(value, toClass));
        }

        if ((value instanceof Collection) || value.getClass().isArray() || (value instanceof ObjectRange)) {
            List<String> resultList = new ArrayList<String>();
            Collection valueList = (value instanceof Collection) ? (Collection) value : Arrays.asList(value);
            for (Object item : valueList) {
                if (isPrimitive(item)) {
                    resultList.add(convertToString(item, toClass));
                } else if (item instanceof ObjectRange) {
                    for (Object rangeItem : (ObjectRange) item) {
                        if (isPrimitive(rangeItem)) {
                            resultList.add(convertToString(rangeItem, toClass));
                        }
                    }
                }
            }
            if (resultList.size() > 0) {
                return String.format(conditionFormatMap.get(op), columnName, parenthesis(StringUtils.collectionToCommaDelimitedString(resultList)));
            }
            // A collection with no usable items yields FALSE, so an empty $in matches no rows
            // instead of producing IN ().
            return "FALSE";
        }

        // Values of any other shape, such as a map placed under an operator, contribute an empty
        // string.
        return "";
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static String convertToString(Object value, Class... toClass) {
        Class clazz = value.getClass();
        // With a target class, Jackson converts the value first; for example, the string "5" with
        // Integer becomes 5 and is then formatted with %1$d.
        if (toClass != null && toClass.length > 0 && toClass[0] != null) {
            clazz = toClass[0];
            value = objectMapper.convertValue(value, clazz);
        }

        String format = stringFormatMap.get(clazz);

        // Classes without an entry fall back by kind: map implementations use the quoted form,
        // Date subclasses use FROM_UNIXTIME, and anything else is written as its quoted toString.
        if (format == null) {
            if (Map.class.isAssignableFrom(value.getClass())) {
                format = stringFormatMap.get(Map.class);
            } else {
                format = stringFormatMap.get(value instanceof Date ? Date.class : String.class);
            }
        }
        // Milliseconds are cut to whole seconds, so 1500 ms becomes FROM_UNIXTIME(1). A
        // LocalDateTime is read as UTC before the same cut.
        if (value instanceof Date) {
            value = ((Date) value).getTime() / 1000L;
        } else if (value instanceof LocalDateTime) {
            Date date = Date.from(((LocalDateTime)value).toInstant(ZoneOffset.UTC));
            value = date.getTime() / 1000L;
        }

        // escape backslashes and quotes inside quoted literals
        if (format != null && format.startsWith("'")) {
            // For example, the string O'x is written as 'O''x'.
            value = value.toString().replace("\\", "\\\\").replace("'", "''");
        }

        return String.format(format, value);
    }

    /**
     * Map node of the condition tree. As an inner class, it renders with the enclosing builder's
     * prefix and field maps.
     */
    class SqlObject extends LinkedHashMap<String, Object> {
        SqlObject() {
        }

        SqlObject(Map map) {
            super(map);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object put(String key, Object value) {
            // Nested maps are copied entry by entry through this same method, so every level
            // becomes a SqlObject. Lists and arrays become ArrayLists whose map items are
            // converted the same way, so the caller's own map and list objects are never stored.
            if (value instanceof Map) {
                SqlObject obj = new SqlObject();
                Map<String, Object> map = (Map) value;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    obj.put(entry.getKey(), entry.getValue());
                }
                value = obj;
            } else if ((value instanceof List) || (value != null && value.getClass().isArray())) {
                List resultList = new ArrayList<Object>();
                List valueList = (value instanceof List) ? (List) value : CollectionUtils.arrayToList(value);
                for (Object item : valueList) {
                    if (item instanceof Map) {
                        SqlObject obj = new SqlObject();
                        Map<String, Object> map = (Map) item;
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            obj.put(entry.getKey(), entry.getValue());
                        }
                        resultList.add(obj);
                    } else {
                        resultList.add(item);
                    }
                }
                value = resultList;
            }

            return super.put(key, value);
        }

        @Override
        public String toString() {
            return toString("");
        }

        /**
         * columnName is the column that operator entries apply to. It is empty at the root and
         * becomes the parent key when rendering descends into a nested map.
         */
        String toString(String columnName) {
            List<String> conditionList = new ArrayList<String>();

            for (Map.Entry entry : this.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();


                // $and and $or expect a list of maps. Each map is rendered on its own and the
                // results are joined with the matching connective; non-map items are skipped, and
                // an empty result adds no condition.
                if (key.equals(AND) || key.equals(OR)) {
                    if (value instanceof List) {
                        String op = "";
                        List<String> subList = new ArrayList<String>();
                        if (AND.equals(key)) {
                            op = " AND ";
                        }
                        if (OR.equals(key)) {
                            op = " OR ";
                        }

                        for (Object item : (List) value) {
                            if (item instanceof SqlObject) {
                                subList.add(item.toString());
                            }
                        }
                        if (subList.size() > 0) {
                            conditionList.add(parenthesis(StringUtils.collectionToDelimitedString(subList, op)));
                        }
                    }

                } else if (key.equals(NOT)) {
                    if (value instanceof SqlObject) {
                        // The negated map is rendered against the same column, so {age: {$not:
                        // {$gt: 5}}} yields !((`age` > 5)) inside the age group.
                        conditionList.add("!" + parenthesis(((SqlObject) value).toString(columnName)));
                    }
                } else {
                    if (isOperator(key.toString())) {
                        conditionList.add(convertToConditionString(key.toString(), prefix+mapField(columnName), value, mapFieldType(columnName)));
                    } else {
                        // A plain key that holds a map becomes the column for the operators inside
                        // it. Any other value is an equality test, or IS NULL when the value is
                        // null.
                        if (value instanceof SqlObject) {
                            conditionList.add(((SqlObject) value).toString(key.toString()));
                        } else {
                            conditionList.add(prefix+mapField(key.toString()) + (value == null ? " IS NULL" : " = " + convertToString(value, mapFieldType(key.toString()))));
                        }
                    }
                }
            }

            // Conditions are joined with AND and wrapped once more, so {age: {$gt: 18}} renders as
            // ((`age` > 18)). An empty map renders as an empty string.
            String conditionString = StringUtils.collectionToDelimitedString(conditionList, " AND ");
            if (conditionString.length() > 0) {
                conditionString = parenthesis(conditionString);
            }

            return conditionString;
        }
    }

}
