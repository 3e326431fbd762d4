// Stand-in for the platform library (infra-common): MyBatis-Plus paging for MySQL/MariaDB (count query, then LIMIT ?,?), in place of the jsqlparser module that is not served.
package com.telletro.infra.common.extend.datasource.page;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.ParameterUtils;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

public class PageInnerInterceptor implements InnerInterceptor {

    private static final String FIRST = "mp_page_offset";
    private static final String SECOND = "mp_page_size";

    /** Counts the rows first; an empty count skips the page query. */
    @Override
    public boolean willDoQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
                               ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        IPage<?> page = ParameterUtils.findPage(parameter).orElse(null);
        if (page == null || page.getSize() < 0 || !page.searchCount()) {
            return true;
        }
        Configuration cfg = ms.getConfiguration();
        MappedStatement countMs = new MappedStatement.Builder(cfg, ms.getId() + "_mpCount", ms.getSqlSource(), ms.getSqlCommandType())
                .resource(ms.getResource()).timeout(ms.getTimeout()).statementType(ms.getStatementType())
                .resultMaps(List.of(new ResultMap.Builder(cfg, ms.getId() + "_mpCount", Long.class, Collections.emptyList()).build()))
                .build();
        BoundSql countSql = new BoundSql(cfg, "SELECT COUNT(*) FROM (" + boundSql.getSql() + ") mp_page_total",
                boundSql.getParameterMappings(), parameter);
        PluginUtils.mpBoundSql(boundSql).additionalParameters().forEach(countSql::setAdditionalParameter);
        CacheKey key = executor.createCacheKey(countMs, parameter, rowBounds, countSql);
        List<Object> result = executor.query(countMs, parameter, rowBounds, resultHandler, key, countSql);
        long total = result.isEmpty() || result.getFirst() == null ? 0L : ((Number) result.getFirst()).longValue();
        page.setTotal(total);
        return total > 0 && page.getCurrent() <= Math.max(1, page.getPages());
    }

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
                            ResultHandler resultHandler, BoundSql boundSql) {
        IPage<?> page = ParameterUtils.findPage(parameter).orElse(null);
        if (page == null || page.getSize() < 0) {
            return;
        }
        Configuration cfg = ms.getConfiguration();
        PluginUtils.MPBoundSql mp = PluginUtils.mpBoundSql(boundSql);
        List<ParameterMapping> mappings = new ArrayList<>(mp.parameterMappings());
        mappings.add(new ParameterMapping.Builder(cfg, FIRST, long.class).build());
        mappings.add(new ParameterMapping.Builder(cfg, SECOND, long.class).build());
        Map<String, Object> additional = mp.additionalParameters();
        additional.put(FIRST, page.offset());
        additional.put(SECOND, page.getSize());
        mp.parameterMappings(mappings);
        mp.sql(boundSql.getSql() + " LIMIT ?,?");
    }
}
