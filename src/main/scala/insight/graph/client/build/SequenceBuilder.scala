/*
 * Converts an AST Sequence into a graph.Sequence with the Sequence mask. It makes one edge per
 * segment link and keeps the AST order, which segment indexes depend on.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._
import insight.io.mask.Mask

object SequenceBuilder {
	def apply(node: Sequence)(implicit build: GraphBuilder): graph.Sequence = {
		val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Sequence)
		val edges = NodeBuilder.edgeGroups(node.edges)
		val segments = node.segments.map(NodeBuilder.edgeTo[graph.Segment](_))

		graph.Sequence(meta, edges, segments)
	}
}
