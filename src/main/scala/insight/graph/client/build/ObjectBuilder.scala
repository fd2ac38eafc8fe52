/*
 * Converts an AST Object into a graph.Object. NodeBuilder builds the meta from the node's own
 * mask, and also builds the text and the edge groups.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._

object ObjectBuilder {
	def apply(node: Object)(implicit build: GraphBuilder):graph.Object = {
		val meta = NodeBuilder.meta(node.pk, node.meta, node.mask)
		val text = NodeBuilder.text(node, node.text)
		val edges = NodeBuilder.edgeGroups(node.edges)

		graph.Object(meta, text, edges)
	}
}
