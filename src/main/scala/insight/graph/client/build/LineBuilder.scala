/*
 * Turns a parsed Line node into a graph Line, combining metadata, text, edges to its line-item
 * children and its membership, each built through NodeBuilder.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast._
import insight.io.mask._
import insight.iohelp._
import insight.{graph => ig}

object LineBuilder {

  def apply(node: Line)(implicit build: Build): ig.Line = {
    val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Line)

    val text = NodeBuilder.text(node, node.text)

    // Children that are not line items are dropped, and the rest keep their order.
    val items: Seq[ig.EdgeTo[ig.LineItem]] =
      node.children
        .map(tl => tl -> build.ast.require[AstNode](tl.pk))
        .collect {
          // Here node is the child looked up by its key, shadowing the method parameter, and only
          // the check uses it; the edge comes from the child reference tl.
          case (tl, node) if Ast.isLineItem(node) =>
            NodeBuilder.edgeTo[ig.LineItem](tl)
        }

    val belTo = NodeBuilder.memberOf(node.pk)

    ig.Line(meta, text, items = items, belongsTo = belTo)
  }

}
