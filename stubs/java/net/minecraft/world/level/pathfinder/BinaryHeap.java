// Stand-in for Minecraft BinaryHeap: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.Arrays;

public class BinaryHeap {
    private Node[] heap = new Node[128];
    private int size;

    public Node insert(Node node) {
        if (node.heapIdx >= 0) throw new IllegalStateException("OW KNOWS!");
        if (size == heap.length) heap = Arrays.copyOf(heap, size << 1);
        heap[size] = node;
        node.heapIdx = size;
        upHeap(size++);
        return node;
    }

    public void clear() {
        for (int i = 0; i < size; i++) heap[i].heapIdx = -1;
        size = 0;
    }

    public Node pop() {
        Node top = heap[0];
        heap[0] = heap[--size];
        heap[size] = null;
        if (size > 0) downHeap(0);
        top.heapIdx = -1;
        return top;
    }

    public void changeCost(Node node, float cost) {
        float old = node.f;
        node.f = cost;
        if (cost < old) upHeap(node.heapIdx);
        else downHeap(node.heapIdx);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void upHeap(int index) {
        Node node = heap[index];
        while (index > 0) {
            int parent = index - 1 >> 1;
            Node above = heap[parent];
            if (!(node.f < above.f)) break;
            heap[index] = above;
            above.heapIdx = index;
            index = parent;
        }
        heap[index] = node;
        node.heapIdx = index;
    }

    private void downHeap(int index) {
        Node node = heap[index];
        while (true) {
            int left = 1 + (index << 1);
            int right = left + 1;
            if (left >= size) break;
            Node child = heap[left];
            int best = left;
            if (right < size && heap[right].f < child.f) {
                child = heap[right];
                best = right;
            }
            if (!(child.f < node.f)) break;
            heap[index] = child;
            child.heapIdx = index;
            index = best;
        }
        heap[index] = node;
        node.heapIdx = index;
    }
}
