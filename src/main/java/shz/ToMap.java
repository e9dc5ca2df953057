package shz;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Maps from streams. A key met again keeps its last value.
 */
public final class ToMap {
    private ToMap() {
    }

    public static Builder get(int size) {
        return new Builder(size);
    }

    public static final class Builder {
        private final int size;

        private Builder(int size) {
            this.size = size;
        }

        /**
         * A map that holds size entries without growing.
         */
        public <K, V> Map<K, V> build() {
            return new HashMap<>((int) Math.ceil(size / 0.75F));
        }
    }

    /**
     * linked: keep the order in which the keys came.
     */
    public static <T, K, V> Map<K, V> collect(Stream<T> stream, Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper, boolean linked) {
        return stream.collect(Collectors.toMap(keyMapper, valueMapper, (a, b) -> b, linked ? LinkedHashMap::new : HashMap::new));
    }

    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper, int size) {
        return stream.collect(Collectors.toMap(keyMapper, valueMapper, (a, b) -> b, () -> get(size).build()));
    }
}
