/*
 * Generic record service bound to the plain JdbcService type, forwarding both constructors to
 * JdbcRecordService unchanged.
 */
package shz.jdbc;

import shz.orm.entity.RecordEntity;

/**
 * jdbc实现功能
 */
public class DefaultJdbcRecordService<T extends RecordEntity> extends JdbcRecordService<T, JdbcService> {

    public DefaultJdbcRecordService(JdbcServiceWrapper<JdbcService> serviceWrapper) {
        super(serviceWrapper);
    }

    public DefaultJdbcRecordService() {
        super();
    }

}
