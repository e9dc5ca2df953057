/*
 * Keeps elements in a TreeMap ordered by the comparator, where each key holds a deque of every
 * element comparing equal to it, in offer order. offer appends to that deque; peek and poll ask
 * the subclass for the extreme entry through top and for the element within its deque through
 * take, and poll drops a key once its deque is empty while keeping the size count in step.
 */
package shz;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

/**
 * A priority queue on a red-black tree (TreeMap) that keeps equal elements all. Among equal
 * elements a later one counts as the smaller: the min-queue polls the last offered of them first,
 * the max-queue the first offered.
 */
public abstract class RedBlackBSTPQueue<E> {
    /**
     * The key is the first offered of an equal group and stays until the group's deque is empty,
     * even after that element itself is polled.
     */
    final TreeMap<E, Deque<E>> tree;
    /**
     * Counts elements across all deques, not keys: offering a, then b equal to a, then c gives
     * size 3 with two tree entries.
     */
    private int size;

    RedBlackBSTPQueue(Comparator<? super E> comparator) {
        tree = new TreeMap<>(comparator);
    }

    abstract Map.Entry<E, Deque<E>> top();

    abstract E take(Deque<E> equals, boolean remove);

    public final void offer(E e) {
        // computeIfAbsent makes a deque only for the first of an equal group; addLast keeps offer
        // order, which take relies on.
        tree.computeIfAbsent(e, k -> new ArrayDeque<>()).addLast(e);
        size++;
    }

    public final E peek() {
        Map.Entry<E, Deque<E>> top = top();
        return top == null ? null : take(top.getValue(), false);
    }

    public final E poll() {
        Map.Entry<E, Deque<E>> top = top();
        if (top == null) return null;
        E e = take(top.getValue(), true);
        // Removing the emptied key keeps top from later returning an entry whose deque would make
        // take give null.
        if (top.getValue().isEmpty()) tree.remove(top.getKey());
        size--;
        return e;
    }

    public final int size() {
        return size;
    }

    public static final class RedBlackBSTMinPQueue<E> extends RedBlackBSTPQueue<E> {
        private RedBlackBSTMinPQueue(Comparator<? super E> comparator) {
            super(comparator);
        }

        public static <E> RedBlackBSTMinPQueue<E> of(Comparator<? super E> comparator) {
            return new RedBlackBSTMinPQueue<>(comparator);
        }

        @Override
        Map.Entry<E, Deque<E>> top() {
            return tree.firstEntry();
        }

        @Override
        E take(Deque<E> equals, boolean remove) {
            // pollLast gives the last offered of equals: offering x1 then an equal x2, poll
            // returns x2, then x1.
            return remove ? equals.pollLast() : equals.peekLast();
        }
    }

    public static final class RedBlackBSTMaxPQueue<E> extends RedBlackBSTPQueue<E> {
        private RedBlackBSTMaxPQueue(Comparator<? super E> comparator) {
            super(comparator);
        }

        public static <E> RedBlackBSTMaxPQueue<E> of(Comparator<? super E> comparator) {
            return new RedBlackBSTMaxPQueue<>(comparator);
        }

        @Override
        Map.Entry<E, Deque<E>> top() {
            return tree.lastEntry();
        }

        @Override
        E take(Deque<E> equals, boolean remove) {
            // pollFirst gives the first offered of equals: offering x1 then an equal x2, poll
            // returns x1, then x2.
            return remove ? equals.pollFirst() : equals.peekFirst();
        }
    }
}
