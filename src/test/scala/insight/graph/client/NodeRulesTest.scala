/*
 * Checks the rules the client derives for single nodes from the example compilation. These cover
 * incoming assert sets, line and story membership, face values taken from the target, segment
 * order and names, and edge groups with their body order. They also cover off-network requires,
 * flattened text, hrefs, leads, read times, and the rule that a GraphBuilder builds only one
 * graph. Most tests fetch nodes through node[T]; offNetwork and edgesFollowedThroughTheBuiltGraph
 * build a graph first, because edges are followed through the built graph's nodes.
 */
package insight.graph.client

import insight.example.Example
import insight.graph._
import insight.io.ast.{Assert => Kind}
import insight.io.mask.Mask
import org.junit.Assert._
import org.junit.Test

import scala.reflect.ClassTag

/** The rules the client's jobs rest on, grouped by part, on the example compilation. */
class NodeRulesTest {
  private val client = GraphClient("main", Example.compilation)
  /**
   * The ClassTag lets the client check the node kind at runtime.
   */
  private def node[T <: Node: ClassTag](pk: String): T = client.node[T](pk)

  @Test def builtKinds(): Unit = {
    val assertedBy = node[Claim]("alpha/claim").assertedBy
    assertEquals(Seq(Set("alpha/line/assume"), Set(), Set("alpha/reject"), Set(), Set()),
      Seq(assertedBy.assumedBy, assertedBy.suggestedBy, assertedBy.rejectedBy, assertedBy.disclosedBy, assertedBy.suspendedBy).map(_.map(_.pk)))
    val line = node[Line]("alpha/line")
    assertEquals(Seq("alpha/line/assume", "alpha/line/require"), line.items.map(_.pk))
    assertEquals(Some("alpha/model"), line.belongsTo.map(_.pk))
    assertEquals(Some("alpha/model"), node[Story]("beta/story").belongsTo.map(_.pk))

    val face = node[Face]("alpha/face")
    val space = node[Space]("alpha/space")
    // The face is expected to report its target space's name, props and mask.
    assertEquals(("Home town", space.props, Mask.Space), (face.name, face.props, face.mask))
    // The face's own meta props are expected to differ from the props it reports through its
    // target.
    assertNotEquals(face.meta.props, face.props)
    // Local and downstream added up, references to objects left out.
    assertEquals(Map(Kind.Assume -> 3, Kind.Reject -> 1), node[Claim]("alpha/claim").totalClaimCounts)
  }

  @Test def segments(): Unit = {
    val first = node[Segment]("beta/steps/first")
    val second = node[Segment]("beta/steps/second")
    // Segment indexes start at 0, and names are expected to be "Step n" with n = index + 1; with
    // no title annotation, the title is expected to equal the name.
    assertEquals((0, None, Some("beta/steps/second"), "Step 1"), (first.index, first.previous.map(_.pk), first.next.map(_.pk), first.name))
    assertEquals((1, Some("beta/steps/first"), None, "Step 2", "Step 2"),
      (second.index, second.previous.map(_.pk), second.next.map(_.pk), second.name, second.title))
    assertEquals("beta/steps", second.sequence.pk)
  }

  @Test def edgeGroups(): Unit = {
    val model = node[Model]("alpha/model").edges
    assertEquals((Seq("alpha/space"), Seq("alpha/line", "beta/story")), (model.extendz.map(_.pk), model.includes.map(_.pk)))
    // Extends items are not part of the body, since Ast.isBodyEdge accepts only includes, inserts
    // and embeds.
    assertEquals(Seq("alpha/line", "beta/story"), model.body.map(_.pk))
    val space = node[Space]("alpha/space").edges
    assertEquals((Seq("beta/doc", "beta/and"), Seq("alpha/subject")), (space.inserts.map(_.pk), space.embeds.map(_.pk)))
    // The body keeps edge group order: first the inserts group, then embeds.
    assertEquals(Seq("beta/doc", "beta/and", "alpha/subject"), space.body.map(_.pk))
  }

  @Test def offNetwork(): Unit = {
    val graph = client.build("alpha/line", 1).get
    val require = graph.nodes("alpha/line/require").asInstanceOf[Require]
    val far = require.required.node
    // gamma belongs to vnet other, so it counts as off network when seen from main.
    assertEquals(("gamma", true, "other"), (far.pk, far.isOffNetwork, far.vnet.id))
    assertTrue(require.required.isOffNetwork)
    assertFalse(require.isOffNetwork)
    // The require node sits in alpha and is on network, but its required node is not, so it is
    // expected to be effectively off network.
    assertTrue(NodeHelpers.effectivelyOffNetwork(require))
    val assume = graph.originNode.asInstanceOf[Line].items.head
    assertFalse(assume.isOffNetwork || NodeHelpers.effectivelyOffNetwork(assume.node))
  }

  @Test def edgesFollowedThroughTheBuiltGraph(): Unit = {
    val graph = client.build("alpha/line", 1).get
    val assume = graph.originNode.asInstanceOf[Line].items.head.node.asInstanceOf[Assert]
    assertEquals((Kind.Assume, "alpha/claim"), (assume.kind, assume.claim.node.pk))
    // Asking the built graph for the wrong kind is expected to throw ClassCastException rather
    // than GraphError.
    assertThrows(classOf[ClassCastException], () => graph.requireAs[Claim]("alpha/line/assume"))
    // Beyond the built degrees, the edge has no node to follow.
    val face = client.build("alpha/face", 0).get.originNode.asInstanceOf[Face]
    // At degree 0 from the face, the space is loaded but the embedded subject is not.
    val embeds = face.target.node.asInstanceOf[Space].edges.embeds.head
    assertThrows(classOf[NoSuchElementException], () => embeds.node)
  }

  @Test def text(): Unit = {
    val text = node[Claim]("alpha/claim").text
    // The link text "home_town" is expected to flatten with its underscore shown as a space.
    assertEquals("The home town is quiet.", text.flat)
    assertEquals(Seq("alpha/space"), text.references.map(_.pk))
  }

  @Test def href(): Unit = {
    // Expected hrefs: the public annotation "home" replaces alpha/space's own path, and keys below
    // a subnet join their segments with '.' after the subnet.
    assertEquals(Seq("/alpha/home", "/gamma", "/alpha/line.assume"),
      Seq("alpha/space", "gamma", "alpha/line/assume").map(node[Node](_).href))
  }

  @Test def lead(): Unit = {
    // The space has no lead annotation, so its lead is expected from its first paragraph; the
    // object's lead comes from its annotation.
    assertEquals(Some("Where it all happens."), node[Space]("alpha/space").lead.map(_.flat))
    assertEquals(Some("An object of note."), node[Object]("alpha/object").lead.map(_.flat))
    assertEquals(None, node[Assert]("alpha/line/assume").lead)
  }

  @Test def readTimes(): Unit = {
    // Each pair is passed to readTime; (0, 0) is expected to give "1 min" and (61, 65) "1 hour".
    assertEquals(Seq("1 min", "30 to 45 min", "45 min to 1 hour", "1 hour", "1 to 1.5 hours", "2 to 2.5 hours", "2.5 to 4 hours"),
      Seq((0, 0), (30, 45), (45, 65), (61, 65), (65, 90), (100, 150), (199, 259)).map((PropsHelper.readTime _).tupled))
    assertEquals("28 min to 1.5 hours", node[Claim]("alpha/claim").defaultReadTime)
  }

  @Test def builderBuildsOneGraph(): Unit = {
    val builder = GraphBuilder("main", Example.compilation)
    builder.build("alpha/claim", 0)
    // A builder is single-use: after one build, both another build and a search are expected to
    // raise GraphError.
    assertThrows(classOf[GraphError], () => builder.build("alpha/claim", 0))
    assertThrows(classOf[GraphError], () => builder.search("town", 0))
  }
}
