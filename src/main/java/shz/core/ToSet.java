package shz.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
    }

    /**
     * A mutable set of the values, in their order.
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * For a stream whose size is known: the set is made to hold it without growing.
     */
    public static <T> Set<T> explicitCollect(Stream<? extends T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new HashSet<>((int) Math.ceil(size / 0.75F))));
    }

    /**
     * linked: keep the order in which the elements came.
     */
    public static <T> Set<T> collect(Stream<? extends T> stream, boolean linked) {
        return stream.collect(Collectors.toCollection(linked ? LinkedHashSet::new : HashSet::new));
    }
}
