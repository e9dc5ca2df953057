package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class EtlHelp {
    private EtlHelp() {
    }

    /**
     * Hands the producer a function for each row: a row that filter (when given) accepts is kept
     * and counts 1, another counts null. The kept rows reach batchConsumer batchSize at a time,
     * then the rest once.
     */
    public static <T> void execute(Consumer<Function<T, Integer>> producer, Consumer<List<T>> batchConsumer, Predicate<T> filter, int batchSize) {
        List<T> batch = new ArrayList<>();
        producer.accept(t -> {
            if (filter != null && !filter.test(t)) return null;
            batch.add(t);
            if (batch.size() >= batchSize) {
                batchConsumer.accept(new ArrayList<>(batch));
                batch.clear();
            }
            return 1;
        });
        if (!batch.isEmpty()) batchConsumer.accept(batch);
    }
}
