// Stand-in for Mojang VertexSorting: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0, 0, 0);

    static VertexSorting byDistance(float x, float y, float z) {
        return centroids -> order(centroids, centroid -> -centroid.distanceSquared(x, y, z));
    }

    private static int[] order(Vector3f[] centroids, java.util.function.ToDoubleFunction<Vector3f> key) {
        return IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble(i -> key.applyAsDouble(centroids[i])))
                .mapToInt(Integer::intValue).toArray();
    }

    int[] sort(Vector3f[] centroids);
}
