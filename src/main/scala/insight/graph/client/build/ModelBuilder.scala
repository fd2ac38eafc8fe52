/*
 * Converts an io Model into a graph Model of metadata, text and grouped edges. Unlike Claim or
 * Doc, it takes its mask from the node itself.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast.{Model => ioModel}
import insight.{graph => ig}

object ModelBuilder {

  def apply(node: ioModel)(implicit build: Build): ig.Model = {
    val meta = NodeBuilder.meta(node.pk, node.meta, node.mask)

    val text = NodeBuilder.text(node, node.text)

    val edges = NodeBuilder.edgeGroups(node.edges)

    ig.Model(meta, text, edges)
  }

}
