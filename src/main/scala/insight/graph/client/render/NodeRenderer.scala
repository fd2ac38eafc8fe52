/*
 * Walks a graph node and asks the implicit GraphBuilder to require every node it refers to. The
 * generic render picks an overload by the node's concrete type, and each overload calls
 * build.require on its ids, text references and edge groups. Some kinds also render what they
 * require, such as claims into their asserts, lines into their items and inserted edges, while
 * others only require the target. Calls reach the builder in the order each overload lists them.
 */
package insight.graph.client.render

import insight.graph.Node
import insight.graph.Sequence
import insight.graph.Segment
import insight.graph.client.GraphBuilder
import insight.io.ast.Edge
import insight.graph.Text
import insight.graph.EdgeGroups
import insight.graph.EdgeGroup
import insight.graph.Face
import insight.graph.Space
import insight.graph.Subject
import insight.graph.Object
import insight.graph.Story
import insight.graph.Claim
import insight.graph.Doc
import insight.graph.Assert
import insight.graph.Line
import insight.graph.Require
import insight.graph.Model
import insight.graph.Search
import insight.graph.Conjunction
import insight.graph.Basis

object NodeRenderer {
    def render(node: Node)(implicit build: GraphBuilder): Unit = {
        // The match has no default case, so a Node subtype not listed here throws a MatchError.
        node match {
            case node: Face        => render(node)
            case node: Space       => render(node)
            case node: Subject     => render(node)
            case node: Object      => render(node)
            case node: Story       => render(node)
            case node: Claim       => render(node)
            case node: Line        => render(node)
            case node: Assert      => render(node)
            case node: Require     => render(node)
            case node: Model       => render(node)
            case node: Doc         => render(node)
            case node: Sequence    => render(node)
            case node: Segment     => render(node)
            case node: Search      => render(node)
            case node: Conjunction => render(node)
            case node: EdgeGroup   => render(node)
        }
    }

    def render(node: Conjunction): Unit = {
        /* do nothing */
    }
    def render(node: Search)(implicit build: GraphBuilder): Unit = {
        // results maps to collections of ids; flatten merges them so that every id in every result
        // group is required, though none is rendered.
        node.results.values.flatten.foreach(build.require[Node])
    }

    def render(node: Face)(implicit build: GraphBuilder): Unit = {
        build.require[Node](node.target)
        this.render(node.text)
        this.render(node.edges)
    }
    def render(node: Space)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        this.render(node.edges)
    }
    def render(node: Subject)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        this.render(node.edges)
    }
    def render(node: Object)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        this.render(node.edges)
    }
    def render(node: Story)(implicit build: GraphBuilder): Unit = {
        node.belongsTo.foreach(build.require[Model])
        this.render(node.edges)
        this.render(node.text)

    }
    def render(node: Claim)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        this.render(node.edges)
        // Each asserting node is required as an Assert and rendered, which requires this claim
        // again and the assert's basis.
        node.assertedBy.all.foreach(e => this.render(build.require[Assert](e)))
    }
    def render(node: Line)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        // Items are required with no type given; the cases below match only Assert and Require, so
        // any other kind throws a MatchError.
        val items = node.items.map(build.require(_))
        items.foreach({
            case item: Assert  => render(item)
            case item: Require => render(item)
        })
        node.belongsTo.foreach(build.require[Model])
    }
    def render(node: Assert)(implicit build: GraphBuilder): Unit = {
        // Only the claim's text references are required here, not the claim's edges.
        val claim = build.require(node.claim)
        this.render(claim.text)
        node.basis.foreach(build.require[Basis])
    }
    def render(node: Require)(implicit build: GraphBuilder): Unit = {
        this.render(build.require(node.required))
    }
    def render(node: Model)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        this.render(node.edges)
    }

    def render(node: Doc)(implicit build: GraphBuilder): Unit = {
        this.render(node.content)
    }
    def render(node: Sequence)(implicit build: GraphBuilder): Unit = {
        // Only the first segment is rendered; its render requires all sibling segments of this
        // sequence.
        node.segments.headOption.foreach(e => this.render(build.require[Segment](e)))
        this.render(node.edges)
    }
    def render(node: Segment)(implicit build: GraphBuilder): Unit = {
        this.render(node.text)
        // Requires the owning sequence and then every segment in it without rendering them, so
        // rendering one segment pulls in all its siblings.
        build.require[Sequence](node.sequence).segments.foreach(build.require[Segment])

        this.render(node.edges)
    }
    /**
     * Renders edges along next links for up to count steps: with count 2, this segment's edges and
     * each next segment's edges are rendered, and the walk stops at 0.
     */
    def renderNextSegments(node: Segment, count: Int)(
            implicit build: GraphBuilder): Unit = {
        if (count > 0) {
            this.render(node.edges)
            node.next.foreach(e =>
                renderNextSegments(build.require[Segment](e), count - 1))
        }
    }

    def render(edgeGroup: EdgeGroup)(implicit build: GraphBuilder): Unit = {
        // An Embeds group passes the group itself to require, as well as its edges below.
        if (edgeGroup.kind == Edge.Embeds) {
            build.require(edgeGroup)
        }
        // Inserts targets are required and also fully rendered; edges of any other kind are only
        // required.
        if (edgeGroup.kind == Edge.Inserts) {
            edgeGroup.edges.foreach(b => render(build.require(b)))
        } else {
            edgeGroup.edges.foreach(build.require[Node])
        }
    }
    def render(edges: EdgeGroups)(implicit build: GraphBuilder): Unit = {
        edges.groups.foreach(render)
    }

    def render(text: Text)(implicit build: GraphBuilder): Unit = {
        // Text adds no nodes of its own; it only requires each node its references point to.
        text.references.foreach(build.require[Node])
    }
}
