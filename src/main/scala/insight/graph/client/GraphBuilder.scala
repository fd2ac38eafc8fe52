/*
 * Builds one graph outward from an origin node, which is either the node behind a route or key or
 * a search-results node, by rendering it and then the nodes required while rendering, one degree
 * at a time. Built nodes are cached by path key in nodeDb, rendered nodes in renderDb, and every
 * subnet touched is collected in subnetIds. Once the rounds end, those subnets are resolved to
 * manifests and the graph is stored in graphProvider, after which ensureUnbuilt rejects any
 * further build or search.
 */
package insight.graph.client

import insight.graph.client.build._
import insight.graph.client.render._
import insight.graph._
import insight.io._
import insight.io.index._
import insight.io.manifest._
import insight.iocache._
import insight.iohelp._

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * GraphBuilder builds a graph of nodes and their links (edges).
 * Built nodes and rendered nodes are cached by path key, and a single builder can only build one graph.
 */
case class GraphBuilder(vnetId: VnetId, compilation: Compilation) {
  implicit val graphBuilder = this
  val authors = compilation.authors
  val manifests = compilation.manifests
  val ast = compilation.ast
  val links = compilation.links
  val xrefs = compilation.xrefs
  val resolve = compilation.resolve
  val annotations = compilation.annotations
  val derivedEdges = compilation.derivedEdges
  val props = compilation.props

  val graphProvider = GraphBuilder.GraphProvider()

  val vnet = manifests.requireVnet(vnetId)
  private val subnetIds = mutable.Set[SubnetId]()
  /**
   * Filled only through require(pk) and never cleared, so each path key is built at most once.
   */
  private val nodeDb = new mutable.HashMap[PathKey, Node]()
  /**
   * Can hold fewer keys than nodeDb, because nodes collected in the final round are built but
   * never rendered.
   */
  private val renderDb = new mutable.HashMap[PathKey, Node]()

  /**
   * Nodes required since the last flush; the same node may be queued repeatedly, and render skips
   * keys it has already seen.
   */
  private val requires = new mutable.ArrayBuffer[Node]()

  private def require[T <: Node](pk: PathKey)(implicit ct: ClassTag[T]): T = {
    // A cached node of the wrong runtime type is reported as an internal error instead of being
    // cast.
    nodeDb.getOrElseUpdate(pk, NodeBuilder.require(pk)) match {
      case t: T => t
      case other =>
        GraphError.internal(f"Invalid value found for node[${ct}]($pk): Found ${other.getClass().getName()}: $other;");
    }
  }

  def require[T <: Node](edge: EdgeTo[T])(implicit ct: ClassTag[T]): T = require[T](require[T](edge.pk))

  def require[T <: Node](node: T)(implicit ct: ClassTag[T]): T = {
    subnetIds.add(node.meta.subnet.id)
    node match {
      case assert: Assert =>
        // An Assert also requires its claim and every basis, so they join the same round as the
        // Assert.
        require(assert.claim)
        assert.basis.foreach { require(_) }
      case _ => ()
    }
    requires += node
    node
  }

  private def render(node: Node) {
    // The stored value is the node itself; NodeRenderer.render runs only the first time a key is
    // seen.
    renderDb.getOrElseUpdate(node.pk, {
      NodeRenderer.render(node)
      node
    })
  }

  private def flushRequires(): Seq[Node] = {
    // Copied to an array before clearing, so the returned sequence is not emptied by the clear.
    val dup = requires.toArray
    requires.clear();
    dup.toSeq
  }

  /** Build a graph for the given route (if the route exists) */
  def buildRoute(subnetId: SubnetId, route: String, degrees: Int): Option[Graph] = {
    compilation.routes.get(subnetId, route).flatMap { originPk =>
      build(originPk, degrees)
    }
  }

  /** Construct a graph for the given originating [[PathKey]] within a maximum number of link degrees */
  def build(originPk: PathKey, degrees: Int): Option[Graph] = {
    ensureUnbuilt()
    // If NodeBuilder yields nothing, no graph is built and the builder stays unused.
    NodeBuilder(originPk).map { origin =>
      val originSubnet = manifests.requireSubnet(Path.subnetId(origin.pk))
      val originVnet = manifests.requireVnet(this.vnetId)
      subnetIds.add(originSubnet.id)
      build(origin, originSubnet, originVnet, degrees)
    }
  }

  private def ensureUnbuilt() {
    if (graphProvider._graph.isDefined) {
      GraphError.internal("GraphBuilder has already been used to build a graph!")
    }
  }

  private def build(origin: Node, originSubnet: SubnetManifest, originVnet: VnetManifest, degrees: Int): Graph = {
    // Each degree renders the previous degree's nodes and collects the nodes they required
    (0 to degrees).foldLeft(Seq(origin)) { (lastNth, _) =>
      lastNth.foreach { render(_) }
      flushRequires()
    }

    // The system subnet id resolves to the origin's subnet instead of a manifest lookup.
    val subnets: Map[SubnetId, SubnetManifest] = subnetIds.map { s => if (Path.SystemSubnetId == s) s -> originSubnet else s -> manifests.requireSubnet(s) }.toMap
    // Setting _graph marks this builder as used for ensureUnbuilt.
    graphProvider._graph = Some(Graph(origin, originSubnet, originVnet, degrees, renderDb.toMap, nodeDb.toMap, subnets))
    graphProvider.get
  }

  /**
   * Perform a search for the given query within the current VNET, and construct a graph for the search results
   * @param query The search text; it is lowercased and trimmed before matching
   */
  def search(query: String, degrees: Int, limit: Int = 10): Graph = {
    ensureUnbuilt()
    // A blank query matches every name, so the first limit items are returned.
    val q = query.toLowerCase().trim()
    // Shared across all subnets, so limit caps the total: with 10, seven hits in the first subnet
    // leave three.
    var i = 0
    def nameMatch(item: IndexItem): Boolean = item.content.text.toLowerCase().contains(q)
    def seoMatch(item: IndexItem): Boolean = item.content.seo.contains(q)
    val subnets = vnet.searchOrder.getOrElse(vnet.subnets.toSeq)
    val results = subnets.foldLeft(Map[String, Seq[String]]()) { (bySubnet, subnet) =>
      val items = compilation.index.requireAll(subnet)
      val (seos, names) = items.foldLeft((Seq[IndexItem](), Seq[IndexItem]())) { (acc, item) =>
        val (seoz, namez) = acc
        if (i < limit) {
          // SEO is tested first, so an item matching both counts once as an SEO hit; once i
          // reaches limit, the remaining items are scanned but skipped.
          if (seoMatch(item)) {
            i += 1
            (seoz :+ item, namez)
          } else if (nameMatch(item)) {
            i += 1
            (seoz, namez :+ item)
          } else {
            acc
          }
        } else {
          acc
        }
      }
      // Subnets without hits are left out of the results map.
      if (seos.isEmpty && names.isEmpty) {
        bySubnet
      } else {
        // Shorter names rank first; SEO hits keep index order and precede them.
        val sortedNames = names.sortBy { _.content.text.length }
        bySubnet + (subnet -> (seos ++ sortedNames).map(_.content.pk))
      }
    }
    val originVnet = manifests.requireVnet(this.vnetId)
    val originSubnet = Manifests.systemSubnet(vnet)
    val origin = SearchBuilder(q, results, originSubnet, originVnet)
    subnetIds.add(originSubnet.id)
    build(origin, originSubnet, originVnet, degrees)
  }
}

object GraphBuilder {
  case class GraphProvider() {
    private[GraphBuilder] var _graph: Option[Graph] = None
    /**
     * Throws if no graph has been built yet.
     */
    def get: Graph = _graph.get
  }
}
