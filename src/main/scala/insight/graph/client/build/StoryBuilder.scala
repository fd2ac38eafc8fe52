/*
 * Converts an AST Story into a graph.Story. It builds meta, text and edge groups through
 * NodeBuilder, and adds the membership that NodeBuilder.memberOf derives from the pk.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._

object StoryBuilder {
	def apply(node: Story)(implicit build: GraphBuilder): graph.Story = {
		val meta = NodeBuilder.meta(node.pk, node.meta, node.mask)
		val text = NodeBuilder.text(node, node.text)
		val edges = NodeBuilder.edgeGroups(node.edges)
		val belTo = NodeBuilder.memberOf(node.pk)

		graph.Story(meta, text, edges, belTo)
	}
}
