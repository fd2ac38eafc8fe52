/*
 * Converts an io Face, which stands for another node, into a graph Face. It resolves the target
 * first and borrows the target's name, props and mask, both as proxied values and as the face's
 * own mask.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.ast.{Face => ioFace}
import insight.iohelp._
import insight.{graph => ig}

object FaceBuilder {

  def apply(node: ioFace)(implicit build: Build): ig.Face = {
    val targetLink = build.resolve(node, node.target)
    val targetNode = targetLink.node
    // Targets whose AST gives no mask fall back to Mask.Space.
    val targetMask = Ast.mask(targetNode).getOrElse(insight.io.mask.Mask.Space)
    val targetMeta = NodeBuilder.meta(targetLink.pk, Ast.meta(targetNode), targetMask)
    val proxy = ig.ProxiedValues(
      Some(targetMeta.fieldNameOrSourceName),
      Some(targetMeta.props),
      Some(targetMeta.mask)
    )

    // This has to come after targetMeta, because the face reuses that mask.
    val meta = NodeBuilder.meta(node.pk, node.meta, targetMeta.mask)

    val text = NodeBuilder.text(node, node.text)

    val target = NodeBuilder.edgeTo[ig.Node](targetLink)

    val edges = NodeBuilder.edgeGroups(node.edges)

    ig.Face(meta, proxy, text, target, edges)
  }

}
