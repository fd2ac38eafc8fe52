/*
 * Converts an AST Subject into a graph.Subject. NodeBuilder builds the meta from the node's own
 * mask, and also the text and edge groups.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._

object SubjectBuilder {
	def apply(node: Subject)(implicit build: GraphBuilder):graph.Subject = {
		val meta = NodeBuilder.meta(node.pk, node.meta, node.mask)
		val text = NodeBuilder.text(node, node.text)
		val edges = NodeBuilder.edgeGroups(node.edges)

		graph.Subject(meta, text, edges)
	}
}
