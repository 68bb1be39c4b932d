/*
 * Checks DirectedGraph's topological sort and its edge rules on small string graphs whose nodes
 * are added first.
 */
package graph

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectedGraphTest {

    private fun graph(vararg nodes: String) = DirectedGraph<String>().apply { nodes.forEach { addNode(it) } }

    @Test
    fun topologicalSortPlacesDependenciesFirst() {
        val g = graph("app", "ui", "core")
        g.addEdge("app", "ui")
        g.addEdge("ui", "core")
        g.addEdge("app", "core")
        // An edge from a node points at what it depends on, so core, with no outgoing edge, comes
        // first and app last.
        assertEquals(listOf("core", "ui", "app"), g.topologicalSort().toList())
    }

    @Test(expected = RuntimeException::class)
    fun topologicalSortRefusesCycles() {
        val g = graph("a", "b")
        g.addEdge("a", "b")
        g.addEdge("b", "a")
        // With a cycle no order exists, so the sort throws.
        g.topologicalSort()
    }

    @Test(expected = IllegalArgumentException::class)
    fun edgeNeedsBothNodes() {
        // Both ends of an edge must already be nodes.
        graph("a").addEdge("a", "missing")
    }
}
