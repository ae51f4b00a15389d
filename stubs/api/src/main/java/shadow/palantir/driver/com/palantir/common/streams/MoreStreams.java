// Stand-in for the streams library.
package shadow.palantir.driver.com.palantir.common.streams;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Stream;

public final class MoreStreams {
    private MoreStreams() {}

    public static <T, R> Stream<R> blockingStreamWithParallelism(
            Stream<T> input, Function<T, R> mapper, Executor executor, int parallelism) {
        var source = input.iterator();
        var running = new ArrayDeque<CompletableFuture<R>>();
        return Stream.iterate(running, queue -> {
            while (queue.size() < parallelism && source.hasNext()) {
                var next = source.next();
                queue.add(CompletableFuture.supplyAsync(() -> mapper.apply(next), executor));
            }
            return !queue.isEmpty();
        }, queue -> queue).map(queue -> queue.remove().join());
    }
}
