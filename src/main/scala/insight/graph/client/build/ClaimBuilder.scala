/*
 * Converts an io Claim into a graph Claim, always under the Claim mask, with its text and outgoing
 * edge groups. The assert links that point at this claim come from the builder's derived edges for
 * the vnet. They are looked up by the claim's pk and sorted by kind into AssertedBy.
 */
package insight.graph.client.build

import insight.graph.client.{GraphBuilder => Build}
import insight.io.mask._
import insight.io.ast._
import insight.iohelp._
import insight.{graph => ig}

object ClaimBuilder {

  def apply(node: Claim)(implicit build: Build): ig.Claim = {
    val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Claim)
    val text = NodeBuilder.text(node, node.text)

    val des = Edges.derived(build.vnetId, node.pk, build.resolve, build.derivedEdges)

    val assertedBy = ig.AssertedBy(
      assumedBy = assertEdges(des.assumedBy),
      suggestedBy = assertEdges(des.suggestedBy),
      rejectedBy = assertEdges(des.rejectedBy),
      disclosedBy = assertEdges(des.disclosedBy),
      suspendedBy = assertEdges(des.suspendedBy)
    )

    val edges = NodeBuilder.edgeGroups(node.edges)

    ig.Claim(meta = meta, text = text, assertedBy = assertedBy, edges = edges)
  }

  /**
   * Because the result is a Set, links that map to equal edges collapse into one.
   */
  def assertEdges(lrs: Set[Link.Resolved])(implicit build: Build): Set[ig.EdgeTo[ig.Assert]] =
    lrs.map(lr => NodeBuilder.edgeTo[ig.Assert](lr))

}
