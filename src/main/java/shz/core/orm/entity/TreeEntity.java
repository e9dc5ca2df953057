package shz.core.orm.entity;

/**
 * Marks an entity of a tree, with the entity itself as T: generated entities get a children list
 * and a tree service.
 */
public interface TreeEntity<T> {
}
