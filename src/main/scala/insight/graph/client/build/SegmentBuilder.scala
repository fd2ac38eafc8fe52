/*
 * Converts an AST Segment into a graph.Segment. Besides meta, text and edges, it adds an edge to
 * its parent sequence, its index there, and optional edges to the previous and next segments.
 */
package insight.graph.client.build

import insight.graph
import insight.graph.client._
import insight.io.ast._
import insight.io.link.TreeLink
import insight.io.mask.Mask
import insight.iohelp.Path

object SegmentBuilder {
	def apply(node: Segment)(implicit build: GraphBuilder): graph.Segment = {
		// The pk must have a parent path that resolves to a Sequence. If it has no parent, .get
		// throws.
		val sequence = build.resolve.as[Sequence](Path.parent(node.pk).get)

		val meta = NodeBuilder.meta(node.pk, node.meta, Mask.Segment)
		val text = NodeBuilder.text(node, node.text)
		val edges = NodeBuilder.edgeGroups(node.edges)
		// position of this segment among its sequence's segments, and its neighbours
		val idx = sequence.segments.indexOf(TreeLink(node.pk))
		// lift gives None past either end, so the first segment has no prev and the last has no
		// next. If the segment is missing, idx is -1 and next becomes the first segment.
		val prevLink = sequence.segments.lift(idx - 1)
		val nextLink = sequence.segments.lift(idx + 1)
		val seq = NodeBuilder.edgeTo[graph.Sequence](TreeLink(sequence.pk))
		val prev = prevLink.map(NodeBuilder.edgeTo[graph.Segment](_))
		val next = nextLink.map(NodeBuilder.edgeTo[graph.Segment](_))

		graph.Segment(meta, text, edges, seq, idx, prev, next)
	}
}
