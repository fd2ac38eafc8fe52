/*
 * Converts an io Conjunction into a graph Conjunction that holds only metadata, with no text or
 * edges.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast.{Conjunction => ioConjunction}
import insight.io.mask._
import insight.{graph => ig}

object ConjunctionBuilder {

  def apply(node: ioConjunction)(implicit build: Build): ig.Conjunction = {
    // The mask here is always Mask.Conjunction.
    val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Conjunction)
    ig.Conjunction(meta)
  }

}
