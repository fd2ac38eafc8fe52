/*
 * Converts an io Doc into a graph Doc holding its metadata under the fixed Doc mask, plus its
 * text.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast.{Doc => ioDoc}
import insight.io.mask._
import insight.{graph => ig}

object DocBuilder {

  def apply(node: ioDoc)(implicit build: Build): ig.Doc = {
    val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Doc)
    val text = NodeBuilder.text(node, node.text)
    ig.Doc(meta, text)
  }

}
