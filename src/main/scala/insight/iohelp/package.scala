package insight

import insight.io.{PathKey, SubnetId, VnetId}
import insight.io.ast.{AstNode, Edge, Meta, Src}
import insight.io.mask.Mask
import insight.io.prop.AssertCounts
import insight.iocache.{Resolve, VnetCache}

/** Helpers over the compiled network: keys, annotations, resolved links and edges. */
package object iohelp {

  object Path {
    /** The reserved subnet of the system nodes, such as the search node. */
    val SystemSubnetId: SubnetId = "_system"
    val Search: io.Path = List(SystemSubnetId, "search")
    val SearchPk: PathKey = Search.mkString("/")

    def apply(pk: PathKey): io.Path = pk.split('/').toList

    def subnetId(pk: PathKey): SubnetId = apply(pk).head

    def parent(pk: PathKey): Option[PathKey] = {
      val path = apply(pk)
      if (path.size > 1) Some(path.init.mkString("/")) else None
    }

    /** Underscores are shown as spaces. */
    def presentable(name: String): String = name.replace('_', ' ')
  }

  /** A subnet id as a file name and href segment. */
  object SubnetFileId {
    def apply(id: SubnetId): String = id.toLowerCase.replaceAll("[^a-z0-9_-]", "-")
  }

  /** The annotation keys that carry a value. */
  object Field {
    val Name = "name"
    val Title = "title"
    val Lead = "lead"
    val Paywall = "paywall"
    val Public = "public"
  }

  /** The annotation keys that carry no value. */
  object Flag {
    val Index = "index"
    val Stub = "stub"
  }

  /** A node's annotations: a field has a value, a flag has none. */
  case class Annotations(path: io.Path, values: Seq[(String, Option[String])]) {

    def get(key: String): Option[String] = values.collectFirst { case (`key`, Some(value)) => value }

    def getOrElse(key: String, default: => String): String = get(key).getOrElse(default)

    def flag(key: String): Boolean = flags contains key

    def flags: Seq[String] = values.collect { case (key, None) => key }
  }

  object Link {
    case class Resolved(pk: PathKey, subnet: SubnetId, node: AstNode)
  }

  object Ast {
    val SystemSrc: Src = Src("_system", 0)

    def isBodyEdge(kind: Edge.Kind): Boolean = kind == Edge.Includes || kind == Edge.Inserts || kind == Edge.Embeds

    def isLineItem(node: AstNode): Boolean = node match {
      case _: io.ast.Assert | _: io.ast.Require => true
      case _ => false
    }

    def mask(node: AstNode): Option[Mask] = node match {
      case n: io.ast.Space => Some(n.mask)
      case n: io.ast.Subject => Some(n.mask)
      case n: io.ast.Object => Some(n.mask)
      case n: io.ast.Story => Some(n.mask)
      case n: io.ast.Model => Some(n.mask)
      case n: io.ast.Assert => Some(n.mask)
      case _ => None
    }

    def meta(node: AstNode): Meta = node.meta
  }

  object Edges {

    /** The incoming edges of a node: asserts by kind, and the models it is a member of. */
    case class Derived(assumedBy: Set[Link.Resolved],
                       suggestedBy: Set[Link.Resolved],
                       rejectedBy: Set[Link.Resolved],
                       disclosedBy: Set[Link.Resolved],
                       suspendedBy: Set[Link.Resolved],
                       memberOf: Seq[Link.Resolved])

    case class Group(pk: PathKey, meta: Meta, kind: Edge.Kind, items: Seq[Link.Resolved])

    case class Declared(groups: Seq[Group],
                        extendz: Seq[Link.Resolved],
                        applies: Seq[Link.Resolved],
                        includes: Seq[Link.Resolved],
                        inserts: Seq[Link.Resolved],
                        embeds: Seq[Link.Resolved])

    def derived(vnetId: VnetId, pk: PathKey, resolve: Resolve, derivedEdges: VnetCache[Seq[PathKey]]): Derived = {
      val incoming = derivedEdges.get(vnetId, pk).getOrElse(Nil).map(resolve(_))
      def assertedBy(kind: io.ast.Assert.Kind) = incoming.filter(_.node match {
        case assert: io.ast.Assert => assert.kind == kind
        case _ => false
      }).toSet
      Derived(
        assumedBy = assertedBy(io.ast.Assert.Assume),
        suggestedBy = assertedBy(io.ast.Assert.Suggest),
        rejectedBy = assertedBy(io.ast.Assert.Reject),
        disclosedBy = assertedBy(io.ast.Assert.Disclose),
        suspendedBy = assertedBy(io.ast.Assert.Suspend),
        memberOf = incoming.filter(_.node.isInstanceOf[io.ast.Model])
      )
    }

    /** Each group's items are resolved from the group node. */
    def declared(groups: Seq[io.ast.EdgeGroup], resolve: Resolve): Declared = {
      val resolved = groups.map(g => Group(g.pk, g.meta, g.kind, g.items.map(resolve(g, _))))
      def itemsOf(kind: Edge.Kind) = resolved.filter(_.kind == kind).flatMap(_.items)
      Declared(resolved, itemsOf(Edge.Extends), itemsOf(Edge.Applies), itemsOf(Edge.Includes),
        itemsOf(Edge.Inserts), itemsOf(Edge.Embeds))
    }
  }

  object Props {

    /** Local and downstream counts added up by kind. */
    def totalAsserts(counts: AssertCounts): AssertCounts.Asserts =
      (counts.local.keySet ++ counts.downstream.keySet).map { kind =>
        kind -> (counts.local.getOrElse(kind, 0) + counts.downstream.getOrElse(kind, 0))
      }.toMap
  }
}
