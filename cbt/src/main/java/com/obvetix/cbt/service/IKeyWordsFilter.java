package com.obvetix.cbt.service;

import com.obvetix.cbt.general.TtxSession;

import java.util.List;
import java.util.Map;

/**
 * 关键词过滤,默认实现均原样返回
 */
public interface IKeyWordsFilter {

    /**
     * 对db中query到的结果进行过滤
     *
     * @param session 当前session
     * @param res     查询结果
     */
    default List<Map<String, Object>> resultFilter(TtxSession session, List<Map<String, Object>> res) {
        // Returns the caller's own list, not a copy, so a null result stays null.
        return res;
    }

    /**
     * 对tableModel翻页查询的参数 pageArgs进行过滤
     *
     * @param session  当前session
     * @param pageArgs 需要进行过滤的 pageArgs
     */
    default Map tableModelPageArgsFilter(TtxSession session, Map pageArgs) {
        // Hands back the same map instance unchanged.
        return pageArgs;
    }


    /**
     * 对sql翻页查询的参数 pageArgs进行过滤
     * @param session 当前session
     * @param sql     查询的sql
     * @param pageArgs 需要进行过滤的 pageArgs
     */
    default Map sqlPageArgsFilter(TtxSession session, String sql, Map pageArgs) {
        // The sql argument is ignored here; pageArgs comes back as passed.
        return pageArgs;
    }
}
