package shz;

/**
 * Gives the id of an object that is inserted without one.
 */
@FunctionalInterface
public interface IdProducer<T, ID> {
    ID produce(T t);
}
