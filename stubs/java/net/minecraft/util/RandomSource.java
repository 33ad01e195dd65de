// Stand-in for Minecraft RandomSource: only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeds from the clock alone, while Minecraft also mixes in a per-call counter, so two calls
     * in the same nanosecond give equal streams here.
     */
    static RandomSource create() {
        return create(System.nanoTime() ^ 0x5DEECE66DL);
    }

    static RandomSource create(long seed) {
        final Random random = new Random(seed);
        return new RandomSource() {
            @Override public RandomSource fork() {
                return create(random.nextLong());
            }

            @Override public void setSeed(long value) {
                random.setSeed(value);
            }

            @Override public int nextInt() {
                return random.nextInt();
            }

            @Override public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override public long nextLong() {
                return random.nextLong();
            }

            @Override public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override public float nextFloat() {
                return random.nextFloat();
            }

            @Override public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }
}
