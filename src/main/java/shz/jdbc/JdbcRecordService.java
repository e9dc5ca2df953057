/*
 * Record service that answers the base class's row-streaming hook through a JDBC service.
 * Configuration comes either from a JdbcServiceWrapper or from the superclass default constructor.
 */
package shz.jdbc;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import shz.orm.AbstractRecordService;
import shz.orm.Tnp;
import shz.orm.WhereSql;
import shz.orm.entity.RecordEntity;

/**
 * jdbc记录实现类
 */
public class JdbcRecordService<T extends RecordEntity, S extends JdbcService> extends AbstractRecordService<T, S> {

    public JdbcRecordService(JdbcServiceWrapper<S> serviceWrapper) {
        super(serviceWrapper);
    }

    public JdbcRecordService() {
        super();
    }

    @Override
    protected final Consumer<Consumer<T>> runnable(List<Tnp> tnpList, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, List<String> fieldNames, int fetchSize) {
        // The service field is cast to JdbcService and given the entity class tCls and the base
        // class's executor() along with the caller's table list, where clause, map filter, field
        // names and fetch size, so this override adds no logic of its own.
        return ((JdbcService) service).runnable(tnpList, tCls, whereSql, filterMap, fieldNames, fetchSize, executor());
    }
}
