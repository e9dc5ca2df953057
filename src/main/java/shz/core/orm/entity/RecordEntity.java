package shz.core.orm.entity;

/**
 * Marks an entity kept as records: generated services stand on RecordService, with no
 * repository.
 */
public interface RecordEntity {
}
