package insight

import insight.io._
import insight.io.ast.AstNode
import insight.io.authors.Author
import insight.io.index.{IndexContent, IndexItem}
import insight.io.link.{LinkSource, TreeLink}
import insight.io.manifest.Manifests
import insight.io.prop.Props
import insight.iohelp.{Annotations, Link}

import scala.reflect.ClassTag

/**
 * The compiled network, by key, as a [[Compilation]] that the caller builds and hands to the graph
 * client.
 */
package object iocache {

  trait PkCache[T] {
    def db: Map[PathKey, T]

    def get(pk: PathKey): Option[T] = db.get(pk)

    def require(pk: PathKey): T = db.getOrElse(pk, throw new NoSuchElementException(s"Required $pk not found"))

    def requireAs[U <: T](pk: PathKey)(implicit ct: ClassTag[U]): U = cast[U](pk, require(pk))
  }

  private def cast[U](pk: PathKey, value: Any)(implicit ct: ClassTag[U]): U = value match {
    case u: U => u
    case other => throw new ClassCastException(s"Required $ct at $pk, found ${other.getClass.getName}")
  }

  case class Cache[T](db: Map[PathKey, T]) extends PkCache[T]

  /** Values that depend on the vnet a node is seen from. */
  case class VnetCache[T](db: Map[VnetId, Map[PathKey, T]]) {

    def get(vnetId: VnetId, pk: PathKey): Option[T] = db.get(vnetId).flatMap(_.get(pk))

    def require(vnetId: VnetId, pk: PathKey): T =
      get(vnetId, pk).getOrElse(throw new NoSuchElementException(s"Required $pk@$vnetId not found"))
  }

  case class AstEntry(value: AstNode)

  case class AstCache(db: Map[PathKey, AstEntry]) {

    def get(pk: PathKey): Option[AstEntry] = db.get(pk)

    def require[T <: AstNode](pk: PathKey)(implicit ct: ClassTag[T]): T =
      cast[T](pk, db.getOrElse(pk, throw new NoSuchElementException(s"Required $pk not found")).value)
  }

  /**
   * Resolves links through the compiled link table: `links` holds, by the key of the node a link is
   * written in, the target key of each of its link sources.
   */
  case class Resolve(ast: AstCache, links: PkCache[Map[LinkSource, PathKey]]) {

    def apply(pk: PathKey): Link.Resolved = Link.Resolved(pk, iohelp.Path.subnetId(pk), ast.require[AstNode](pk))

    def apply(node: AstNode, ref: LinkSource): Link.Resolved =
      links.get(node.pk).flatMap(_.get(ref)) match {
        case Some(pk) => apply(pk)
        case None => throw new NoSuchElementException(s"Link ${ref.ref} in ${node.pk} not resolved")
      }

    def as[T <: AstNode](pk: PathKey)(implicit ct: ClassTag[T]): T = ast.require[T](pk)

    /** The paragraphs that a node's text links to. */
    def as(node: AstNode, refs: Seq[LinkSource]): Seq[io.ast.Text] = refs.map(apply(node, _)).map(r => cast[io.ast.Text](r.pk, r.node))

    /** The edge groups that a node's edges link to. */
    def as(tls: Seq[TreeLink]): Seq[io.ast.EdgeGroup] = tls.map(tl => as[io.ast.EdgeGroup](tl.pk))
  }

  /** Each subnet's named routes, and its debug node. */
  case class Routes(db: Map[SubnetId, Map[String, PathKey]], debugNodes: Map[SubnetId, PathKey]) {

    def get(subnetId: SubnetId, route: String): Option[PathKey] = db.get(subnetId).flatMap(_.get(route))

    def getDebugNode(subnetId: SubnetId): Option[PathKey] = debugNodes.get(subnetId)
  }

  /** Each subnet's index tree. */
  case class IndexCache(trees: Map[SubnetId, Seq[IndexItem]]) {

    def getTree(subnetId: SubnetId): Option[Seq[IndexItem]] = trees.get(subnetId)

    /** Every item of the subnet's tree, depth first, in order. */
    def requireAll(subnetId: SubnetId): Seq[IndexItem] = {
      def all(items: Seq[IndexItem]): Seq[IndexItem] = items.flatMap(item => item +: all(item.children))
      all(getTree(subnetId).getOrElse(throw new NoSuchElementException(s"Index of subnet $subnetId not found")))
    }

    /** The contents from the root of pk's subnet tree down to pk's own item. */
    def getLine(pk: PathKey): Option[Seq[IndexContent]] = {
      def line(items: Seq[IndexItem]): Option[Seq[IndexContent]] = items.toStream.flatMap { item =>
        if (item.content.pk == pk) Some(Seq(item.content))
        else line(item.children).map(item.content +: _)
      }.headOption
      getTree(iohelp.Path.subnetId(pk)).flatMap(line)
    }
  }

  /**
   * xrefs: by key, the keys of the nodes linking to it. derivedEdges: by vnet and key, the keys of
   * the nodes in that vnet whose links reach the node.
   */
  case class Compilation(authors: PkCache[Author],
                         manifests: Manifests,
                         ast: AstCache,
                         links: PkCache[Map[LinkSource, PathKey]],
                         xrefs: PkCache[Set[PathKey]],
                         annotations: PkCache[Annotations],
                         derivedEdges: VnetCache[Seq[PathKey]],
                         props: VnetCache[Props],
                         routes: Routes,
                         index: IndexCache) {
    val resolve = Resolve(ast, links)
  }
}
