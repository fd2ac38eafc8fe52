/*
 * Converts an AST Require into a graph.Require. Its meta carries Mask.None, and a single edge
 * points at the required node.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._
import insight.io.mask.Mask

object RequireBuilder {
	def apply(node: Require)(implicit build: GraphBuilder): graph.Require = {
		val meta = NodeBuilder.meta(node.pk, node.meta, Mask.None)
		val to = NodeBuilder.edgeTo[graph.Node](node, node.required)
		graph.Require(meta, to)
	}
}
