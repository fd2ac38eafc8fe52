/*
 * Converts an io Assert node into a graph Assert. It keeps the node's kind and mask, and turns its
 * claim and basis references into typed edges resolved against this node.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast.{Assert => ioAssert}
import insight.{graph => ig}

object AssertBuilder {

  def apply(node: ioAssert)(implicit build: Build): ig.Assert = {
    val meta = NodeBuilder.meta(node.pk, node.meta, node.mask)
    val claim = NodeBuilder.edgeTo[ig.Claim](build.resolve(node, node.claim))
    // Basis references are mapped one by one, so an empty basis stays empty.
    val basis = node.basis.map(b => NodeBuilder.edgeTo[ig.Basis](build.resolve(node, b)))
    ig.Assert(meta, node.kind, claim, basis)
  }

}
