package shz;

import java.util.BitSet;

/**
 * A Bloom filter of strings: exists is false for a string never added, and true for an added one;
 * for about one in ten thousand others it is true too.
 */
public final class BloomFilter {
    private final BitSet bits;
    private final int size;
    private final int hashes;

    private BloomFilter(int expected) {
        int n = Math.max(expected, 1);
        size = (int) Math.ceil(n * -Math.log(1e-4) / (Math.log(2) * Math.log(2)));
        hashes = Math.max(1, (int) Math.round((double) size / n * Math.log(2)));
        bits = new BitSet(size);
    }

    public static BloomFilter of(int expected) {
        return new BloomFilter(expected);
    }

    public void add(String s) {
        int h1 = s.hashCode(), h2 = secondHash(s);
        for (int i = 0; i < hashes; i++)
            bits.set(Math.floorMod(h1 + i * h2, size));
    }

    public boolean exists(String s) {
        int h1 = s.hashCode(), h2 = secondHash(s);
        for (int i = 0; i < hashes; i++)
            if (!bits.get(Math.floorMod(h1 + i * h2, size))) return false;
        return true;
    }

    /**
     * FNV-1a over the characters, made odd so that its multiples run through the bits.
     */
    private static int secondHash(String s) {
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++)
            h = (h ^ s.charAt(i)) * 0x01000193;
        return h | 1;
    }
}
