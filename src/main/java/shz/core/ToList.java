package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
    }

    public static <T> List<T> collect(Stream<? extends T> stream) {
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * For a stream whose size is known: the list is made at that size.
     */
    public static <T> List<T> explicitCollect(Stream<? extends T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
    }
}
