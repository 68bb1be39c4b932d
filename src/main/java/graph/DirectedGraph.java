/*
 * Keeps a directed graph as a map from each node to the list of its edge targets and orders the
 * nodes by depth-first search. Nodes must be added before any edge touches them; edge lists are
 * created lazily from a small pool and given back by clear. topologicalSort reuses one result
 * list, so each call overwrites what the previous call returned.
 */
package graph;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.HashSet;

import androidx.collection.SimpleArrayMap;

public final class DirectedGraph<T> {
    public final Pools.Pool<ArrayList<T>> nodePool = new Pools.SimplePool<>(10);

    /**
     * A null value means the node has no outgoing edges yet; the keys alone define the node set.
     */
    public final SimpleArrayMap<T, ArrayList<T>> adjacencyMap = new SimpleArrayMap<>();

    public final ArrayList<T> sortedNodes = new ArrayList<>();
    public final HashSet<T> visiting = new HashSet<>();

    /**
     * Adding the same pair twice stores the target twice; during the sort the second copy is
     * skipped because the target is already placed.
     */
    public void addEdge(@NonNull final T node, @NonNull final T incomingEdge) {
        if (!adjacencyMap.containsKey(node) || !adjacencyMap.containsKey(incomingEdge)) {
            throw new IllegalArgumentException("All nodes must be present in the graph before being"
                    + " added as an edge");
        }
        ArrayList<T> edges = adjacencyMap.get(node);
        if (edges == null) {
            edges = obtainList();
            adjacencyMap.put(node, edges);
        }
        edges.add(incomingEdge);
    }

    public void addNode(@NonNull final T node) {
        if (!adjacencyMap.containsKey(node)) {
            adjacencyMap.put(node, null);
        }
    }

    public boolean hasNode(@NonNull final T node) {
        return adjacencyMap.containsKey(node);
    }

    /**
     * Unlike hasNode, this asks whether any node has an edge to the given node, scanning every
     * edge list.
     */
    public boolean containsNode(@NonNull final T node) {
        final int size = adjacencyMap.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edges = adjacencyMap.valueAt(i);
            final boolean contains = edges != null && edges.contains(node);
            if (contains) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        final int size = adjacencyMap.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edges = adjacencyMap.valueAt(i);
            if (edges != null) {
                recycleList(edges);
            }
        }
        adjacencyMap.clear();
    }

    /**
     * Returns all nodes ordered so that every node comes after the nodes its edges point to.
     */
    @NonNull
    public ArrayList<T> topologicalSort() {
        sortedNodes.clear();
        visiting.clear();
        final int size = adjacencyMap.size();
        for (int i = 0; i < size; i++) {
            visit(adjacencyMap.keyAt(i), sortedNodes, visiting);
        }
        return sortedNodes;
    }

    public final void visit(final T node, final ArrayList<T> sortedNodes,
                       final HashSet<T> visited) {
        // A node already in the result is skipped; this is a linear scan of the result list.
        final boolean added = sortedNodes.contains(node);
        if (added) {
            return;
        }
        // visited holds only the nodes on the current recursion path, removed again below, so
        // meeting one again means a cycle: with edges A to B and B to A, visiting A adds A, visits
        // B, adds B, then finds A still on the path and throws.
        final boolean newEntry = visited.add(node);
        if (!newEntry) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        final ArrayList<T> edges = adjacencyMap.get(node);
        if (edges != null) {
            final int size = edges.size();
            for (int i = 0; i < size; i++) {
                final T edge = edges.get(i);
                visit(edge, sortedNodes, visited);
            }
        }
        visited.remove(node);
        sortedNodes.add(node);
    }

    @NonNull
    public final ArrayList<T> obtainList() {
        ArrayList<T> list = nodePool.acquire();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public final void recycleList(@NonNull final ArrayList<T> list) {
        list.clear();
        // SimplePool keeps at most 10 spare lists; releasing beyond that keeps none.
        nodePool.release(list);
    }
}
