/*
 * Defines the node model of a resolved graph as a sealed Node hierarchy of case classes, each
 * carrying a NodeMeta. Nodes link through EdgeTo values that hold only a path key and a subnet
 * key. They fetch the target from the implicit GraphBuilder's graph provider when asked. Marker
 * traits such as Basis, LineItem, ModelItem, Component and InsertItem limit which node kinds an
 * edge may point to. Text mixes plain strings with link, image and action macros, and derives flat
 * text and outgoing references from them.
 */
package insight

import insight.graph.client.{GraphBuilder, NodeHelpers}
import insight.io.ast._
import insight.io.authors.Author
import insight.io.manifest.{SubnetManifest, VnetManifest}
import insight.io.mask.Mask
import insight.io.prop.Props
import insight.io.{Path, PathKey}
import insight.iohelp.Annotations

import scala.reflect.ClassTag

package object graph {

  sealed trait Proxied { def proxy: ProxiedValues }
  sealed trait TextLead { def text: Text }

  sealed abstract class Node extends NodeHelpers

  /** Deferred attribution lookups, evaluated lazily by `NodeMeta`. */
  private[graph] case class AttributionsProvider(local: () => Set[Author], downstreams: () => Seq[(Author, Int)])

  /**
   * The name is the last path element. The field name prefers a Field.Name annotation and falls
   * back to the presentable form of that name.
   */
  case class NodeMeta(path: Path,
                      pk: PathKey,
                      mask: Mask,
                      subnet: SubnetManifest,
                      vnet: VnetManifest,
                      isOffNetwork: Boolean,
                      annotations: Annotations,
                      props: Props,
                      src: Src)(implicit attrs: AttributionsProvider) {

    val name: String = path.last

    val presentableSourceName: String = insight.iohelp.Path.presentable(name)

    val fieldNameOrSourceName: String = annotations.getOrElse(insight.iohelp.Field.Name, presentableSourceName)

    /**
     * Because both attribution values are lazy, each provider closure runs only on first access,
     * and its result is cached for this instance.
     */
    lazy val localAttributions: Set[Author] = attrs.local()

    lazy val downstreamAttributions: Seq[(Author, Int)] = attrs.downstreams()
  }

  /**
   * No node is stored here: every call to node looks up pk again through the builder's graph
   * provider. isOffNetwork is true when the subnet key is not among the builder vnet's subnets.
   */
  case class EdgeTo[+T <: Node](pk: PathKey, subnet: PathKey)(implicit build: GraphBuilder, ct: ClassTag[T]) {
    def node: T = build.graphProvider.get.requireAs[T](pk)
    def isOffNetwork = !(build.vnet.subnets contains subnet)
  }

  object EdgeTo {
    /**
     * This wraps a node already in hand and passes a null builder, so it overrides both node and
     * isOffNetwork to answer from outerNode without consulting the builder.
     */
    def identity[T <: Node](outerNode: T)(implicit ct: ClassTag[T]): EdgeTo[T] = new EdgeTo[T](outerNode.pk, outerNode.meta.subnet.id)(null, ct) {
      override def node = outerNode
      override def isOffNetwork = outerNode.isOffNetwork
    }
  }

  sealed trait Basis extends Node
  sealed trait TextMacro
  sealed trait LineItem extends Node
  sealed trait ModelItem extends Node
  sealed trait Component extends Node { def belongsTo: Option[EdgeTo[Model]] }
  sealed trait InsertItem extends Node

  case class Paywall(amount: String)

  case class TextLink(text: String, edge: EdgeTo[Node], style: LinkStyle.Kind = LinkStyle.Ref) extends TextMacro {
    def pk = edge.pk
    def node = edge.node
  }

  case class Image(edge: EdgeTo[Object], position: Position.Kind = Position.Full, caption: Option[String] = None) extends TextMacro {
    def pk = edge.pk
    def node: Node = edge.node
  }

  case class TextAction(kind: TextActionKind.Kind, text: Option[String]) extends TextMacro

  type TextValue = Either[String, TextMacro]
  case class Text(values: Seq[TextValue]) {
    /**
     * Plain strings are kept as they are, and link text has underscores turned into spaces, while
     * images and actions add nothing. For example, Left("see ") followed by a link with text
     * "Main_claim" flattens to "see Main claim".
     */
    lazy val flat: String = (values map {
      case Left(text)                     => text
      case Right(textLink: TextLink)      => textLink.text.replaceAllLiterally("_", " ")
      case _                              => ""
    }).mkString

    /**
     * This collects the edges of links and images in their text order and skips actions.
     * Covariance of EdgeTo lets an image's EdgeTo[Object] sit in this Seq[EdgeTo[Node]].
     */
    lazy val references: Seq[EdgeTo[Node]] = values collect {
      case Right(textLink: TextLink) => textLink.edge
      case Right(img: Image) => img.edge
    }

    def isEmpty = values.isEmpty
    def nonEmpty = !isEmpty

    def hasReferences: Boolean = references.nonEmpty
  }

  case class ProxiedValues(name: Option[String] = None, props: Option[Props] = None, mask: Option[Mask] = None)

  case class EdgeGroups(groups: Seq[EdgeGroup],
                        extendz: Seq[EdgeTo[Node]],
                        applies: Seq[EdgeTo[Node]],
                        includes: Seq[EdgeTo[Node]],
                        inserts: Seq[EdgeTo[InsertItem]],
                        embeds: Seq[EdgeTo[Node]]) {
    /**
     * all and nonEmpty look only at groups, so edges held solely in extendz, applies, includes,
     * inserts or embeds do not count here.
     */
    lazy val all: Seq[EdgeTo[Node]] = groups flatMap { _.edges }

    /**
     * This keeps only the groups whose kind iohelp.Ast.isBodyEdge accepts, preserving both group
     * order and edge order within each group.
     */
    lazy val body: Seq[EdgeTo[Node]] = groups flatMap { group =>
      if (iohelp.Ast isBodyEdge group.kind)
        group.edges
      else
        Seq.empty
    }

    def nonEmpty = all.nonEmpty
  }

  case class EdgeGroup(meta: NodeMeta, kind: Edge.Kind, edges: Seq[EdgeTo[Node]]) extends Node
  case class Conjunction(meta: NodeMeta) extends Node with InsertItem
  case class Face(meta: NodeMeta, proxy: ProxiedValues, text: Text, target: EdgeTo[Node], edges: EdgeGroups) extends Node with Basis with TextLead with Proxied
  case class Space(meta: NodeMeta, text: Text, edges: EdgeGroups) extends Node with Basis with TextLead
  case class Subject(meta: NodeMeta, text: Text, edges: EdgeGroups) extends Node with TextLead
  case class Object(meta: NodeMeta, text: Text, edges: EdgeGroups) extends Node with Basis with TextLead
  case class Story(meta: NodeMeta, text: Text, edges: EdgeGroups, belongsTo: Option[EdgeTo[Model]]) extends Node with ModelItem with Component
  case class AssertedBy(assumedBy: Set[EdgeTo[Assert]] = Set.empty,
                        suggestedBy: Set[EdgeTo[Assert]] = Set.empty,
                        rejectedBy: Set[EdgeTo[Assert]] = Set.empty,
                        disclosedBy: Set[EdgeTo[Assert]] = Set.empty,
                        suspendedBy: Set[EdgeTo[Assert]] = Set.empty) {
    def nonEmpty = this.all.nonEmpty
    /**
     * This is a set union, so an Assert listed under several kinds appears once, and nonEmpty is
     * true as soon as any one of the five sets has a member.
     */
    lazy val all = assumedBy ++ suggestedBy ++ rejectedBy ++ disclosedBy ++ suspendedBy
  }
  case class Claim(meta: NodeMeta, text: Text, assertedBy: AssertedBy, edges: EdgeGroups) extends Node with TextLead
  case class Line(meta: NodeMeta, text: Text, items: Seq[EdgeTo[LineItem]], belongsTo: Option[EdgeTo[Model]], role: Option[insight.io.ast.Assert.Kind] = None) extends Node with ModelItem with Basis with Component with TextLead
  case class Assert(meta: NodeMeta, kind: insight.io.ast.Assert.Kind, claim: EdgeTo[Claim], basis: Option[EdgeTo[Basis]]) extends Node with LineItem
  case class Require(meta: NodeMeta, required: EdgeTo[Node]) extends Node with LineItem
  case class Model(meta: NodeMeta, text: Text, edges: EdgeGroups) extends Node with ModelItem with Basis with TextLead
  case class Doc(meta: NodeMeta, content: Text) extends Node with Basis with InsertItem
  case class Sequence(meta: NodeMeta, edges: EdgeGroups, segments: Seq[EdgeTo[Segment]]) extends Node
  case class Segment(meta: NodeMeta, text: Text, edges: EdgeGroups, sequence: EdgeTo[Sequence], index: Int, previous: Option[EdgeTo[Segment]], next: Option[EdgeTo[Segment]]) extends Node with TextLead {
    /**
     * This takes the Field.Name field and otherwise defaults to a one-based step label, so index 0
     * gives "Step 1".
     */
    override val name: String = field(insight.iohelp.Field.Name, s"Step ${index + 1}")
  }
  case class Search(meta: NodeMeta, query: String, results: Map[SubnetManifest, Seq[EdgeTo[Node]]]) extends Node
}
