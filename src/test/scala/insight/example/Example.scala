/*
 * Builds a whole Compilation in memory and prints what a graph client for vnet "main" returns from
 * it. Each node is listed once, together with the target of every link written in it, and that one
 * list feeds the AST cache, the link table and the cross references. A node or link added there
 * therefore shows up in all three. Annotations, props, derived edges, routes and index trees are
 * given separately and must use the same keys. GraphClientTest and NodeRulesTest both read this
 * compilation, so their expected values follow from this data.
 */
package insight.example

import com.twitter.logging.Logger
import insight.graph.client.{GraphClientFactory, GraphError, NodeHelpers}
import insight.io.PathKey
import insight.io.ast._
import insight.io.authors.Author
import insight.io.index.{IndexContent, IndexItem}
import insight.io.link.{LinkSource, TreeLink}
import insight.io.manifest.{Manifests, SubnetManifest, VnetManifest}
import insight.io.mask.Mask
import insight.io.prop._
import insight.iocache._
import insight.iohelp.{Annotations, Path}
import insight.{graph => ig}

/**
 * A small compilation made in code: the vnet "main" of the subnets "alpha" and "beta", and the
 * subnet "gamma" outside it. Run with `mvn -q test-compile exec:java`.
 */
object Example {
  /**
   * One shared Meta for every node, so source positions distinguish no node here.
   */
  private val m = Meta(Src("example", 1))
  /**
   * Wraps raw refs as LinkSource values, with the case class companion used as the function.
   */
  private def ls(refs: String*) = refs.map(LinkSource)
  /**
   * Wraps keys as TreeLink values to child nodes such as edge groups, line items and segments.
   */
  private def tl(pks: PathKey*) = pks.map(TreeLink)

  /** Each node, with the target key of each link written in it. */
  private val nodes: Seq[(AstNode, Map[String, PathKey])] = Seq(
    Space("alpha/space", m, Mask.Space, ls("p"), tl("alpha/space/inserts", "alpha/space/embeds")) -> Map("p" -> "alpha/space/p"),
    Text("alpha/space/p", m, Seq(Left("Where it all happens."))) -> Map(),
    EdgeGroup("alpha/space/inserts", m, Edge.Inserts, ls("doc", "and")) -> Map("doc" -> "beta/doc", "and" -> "beta/and"),
    EdgeGroup("alpha/space/embeds", m, Edge.Embeds, ls("subject")) -> Map("subject" -> "alpha/subject"),
    Face("alpha/face", m, Nil, LinkSource("space"), Nil) -> Map("space" -> "alpha/space"),
    Subject("alpha/subject", m, Mask.None, Nil, Nil) -> Map(),
    Object("alpha/object", m, Mask.None, Nil, Nil) -> Map(),
    Claim("alpha/claim", m, ls("p"), Nil) -> Map("p" -> "alpha/claim/p"),
    Text("alpha/claim/p", m, Seq(Left("The "), Right(TextLink("home_town", LinkSource("space"), None)), Left(" is quiet."))) -> Map("space" -> "alpha/space"),
    Line("alpha/line", m, Nil, tl("alpha/line/assume", "alpha/line/require")) -> Map(),
    Assert("alpha/line/assume", m, Mask.Claim, Assert.Assume, LinkSource("claim"), Some(LinkSource("object"))) -> Map("claim" -> "alpha/claim", "object" -> "alpha/object"),
    Require("alpha/line/require", m, LinkSource("far")) -> Map("far" -> "gamma"),
    Assert("alpha/reject", m, Mask.Claim, Assert.Reject, LinkSource("claim"), None) -> Map("claim" -> "alpha/claim"),
    Model("alpha/model", m, Mask.None, Nil, tl("alpha/model/extends", "alpha/model/includes")) -> Map(),
    EdgeGroup("alpha/model/extends", m, Edge.Extends, ls("space")) -> Map("space" -> "alpha/space"),
    EdgeGroup("alpha/model/includes", m, Edge.Includes, ls("line", "story")) -> Map("line" -> "alpha/line", "story" -> "beta/story"),
    Story("beta/story", m, Mask.None, Nil, Nil) -> Map(),
    Doc("beta/doc", m, ls("p")) -> Map("p" -> "beta/doc/p"),
    Text("beta/doc/p", m, Seq(Left("A short note."))) -> Map(),
    Conjunction("beta/and", m) -> Map(),
    Sequence("beta/steps", m, Nil, tl("beta/steps/first", "beta/steps/second")) -> Map(),
    Segment("beta/steps/first", m, Nil, Nil) -> Map(),
    Segment("beta/steps/second", m, Nil, Nil) -> Map(),
    Object("gamma", m, Mask.None, Nil, Nil) -> Map())

  /**
   * A Some value makes a field and None a flag, here "index". Nodes missing from this map get an
   * empty list below, so every node still has an Annotations entry.
   */
  private val annotations: Map[PathKey, Seq[(String, Option[String])]] = Map(
    "alpha/space" -> Seq("name" -> Some("Home town"), "public" -> Some("home"), "index" -> None),
    "alpha/claim" -> Seq("name" -> Some("Quiet town"), "title" -> Some("The town is quiet"), "index" -> None),
    "alpha/object" -> Seq("lead" -> Some("An object of note.")),
    "beta/doc" -> Seq("title" -> Some("Notes"), "index" -> None))

  /**
   * Every node first gets default Props (length 1200 and 0, no asserts, author ada); the later
   * entries for alpha/space and alpha/claim replace those defaults under the same key.
   * alpha/claim's counts total Assume 1+2=3 and Reject 1, and its ReferToObject count is
   * downstream only.
   */
  private val props: Map[PathKey, Props] = nodes.map(_._1.pk).map(_ -> Props(Length(1200, 0), AssertCounts(Map.empty),
    ModelCounts(0, 0), Attributions(Set("ada"), Nil))).toMap + ("alpha/space" -> Props(Length(6000, 0), AssertCounts(Map.empty),
    ModelCounts(1, 1), Attributions(Set("ada"), Nil))) + ("alpha/claim" -> Props(Length(30000, 60000),
    AssertCounts(Map(Assert.Assume -> 1, Assert.Reject -> 1), Map(Assert.Assume -> 2, Assert.ReferToObject -> 1)),
    ModelCounts(1, 2), Attributions(Set("ada"), Seq("ada" -> 3))))

  /**
   * Children come as varargs so that index trees can be written nested in place.
   */
  private def item(pk: PathKey, text: String, seo: Seq[String], children: IndexItem*) = IndexItem(IndexContent(pk, text, seo), children)

  /**
   * links re-keys each node's map by LinkSource under that node's pk. xrefs inverts the same maps:
   * for example, alpha/space ends up with {alpha/face, alpha/claim/p, alpha/model/extends}.
   * derivedEdges exist only in vnet main, such as alpha/line being reached from alpha/model. props
   * are split by subnet, so gamma's entry is only seen from vnet other. Each subnet also gets one
   * debug node and one index tree; gamma gets no index tree.
   */
  val compilation: Compilation = Compilation(
    authors = Cache(Map("ada" -> Author("ada"))),
    manifests = Manifests(
      Map("main" -> VnetManifest("main", Set("alpha", "beta"), Some(Seq("alpha", "beta"))),
        "other" -> VnetManifest("other", Set("gamma"), None)),
      Map("alpha" -> SubnetManifest("alpha", "main"), "beta" -> SubnetManifest("beta", "main"),
        "gamma" -> SubnetManifest("gamma", "other"))),
    ast = AstCache(nodes.map { case (n, _) => n.pk -> AstEntry(n) }.toMap),
    links = Cache(nodes.map { case (n, refs) => n.pk -> refs.map { case (ref, pk) => LinkSource(ref) -> pk } }.toMap),
    xrefs = Cache(nodes.flatMap { case (n, refs) => refs.values.map(_ -> n.pk) }.groupBy(_._1).mapValues(_.map(_._2).toSet)),
    annotations = Cache(nodes.map(_._1.pk).map(pk => pk -> Annotations(Path(pk), annotations.getOrElse(pk, Nil))).toMap),
    derivedEdges = VnetCache(Map("main" -> Map(
      "alpha/claim" -> Seq("alpha/line/assume", "alpha/reject"),
      "alpha/line" -> Seq("alpha/model"),
      "beta/story" -> Seq("alpha/model")))),
    props = VnetCache(Map("main" -> props.filterKeys(Path.subnetId(_) != "gamma"), "other" -> props.filterKeys(Path.subnetId(_) == "gamma"))),
    routes = Routes(Map("alpha" -> Map("home" -> "alpha/space"), "beta" -> Map("start" -> "beta/steps"), "gamma" -> Map("far" -> "gamma")),
      Map("alpha" -> "alpha/claim", "beta" -> "beta/doc", "gamma" -> "gamma")),
    index = IndexCache(Map(
      "alpha" -> Seq(item("alpha/space", "Home town", Seq("town"),
        item("alpha/model", "The model of the town", Nil, item("alpha/line", "Main line", Nil, item("alpha/claim", "Quiet town", Seq("quiet")))))),
      "beta" -> Seq(item("beta/steps", "Steps through town", Nil, item("beta/steps/first", "First step", Nil)),
        item("beta/doc", "Notes", Seq("notes"))))))

  /**
   * Calls each client job once against the compilation above and prints the results.
   */
  def main(args: Array[String]): Unit = {
    // The client sees the network from vnet main, so gamma, which belongs to vnet other, is
    // outside it.
    val client = GraphClientFactory(Logger.get("example"))("main", compilation)
    // Sorting keeps the printed key lists independent of map iteration order.
    def keys(pks: Iterable[PathKey]) = pks.toSeq.sorted.mkString(", ")

    // Builds around alpha/claim at one and two degrees; the build result is iterated, so an empty
    // result prints nothing.
    for (degrees <- Seq(1, 2); graph <- client.build("alpha/claim", degrees)) {
      println(s"build(alpha/claim, $degrees) renderable: ${keys(graph.renderable.keys)}")
      println(s"  nodes: ${keys(graph.nodes.keys)}")
      println(s"  subnets: ${keys(graph.subnets.keys)}")
    }
    // get yields an Option, so a missing key prints None rather than throwing.
    println(s"get(alpha/space): ${client.get("alpha/space").map(_.title)}")
    // belongsTo is expected to be alpha/model, the only entry under derivedEdges for alpha/line.
    val line = client.node[ig.Line]("alpha/line")
    println(s"node[Line](alpha/line): items ${keys(line.items.map(_.pk))}, belongs to ${line.belongsTo.map(_.pk)}")
    // alpha/space is a Space, so asking for a Claim is expected to raise GraphError; only the
    // message text before the first ':' is printed.
    try client.node[ig.Claim]("alpha/space")
    catch { case e: GraphError => println(s"node[Claim](alpha/space): GraphError: ${e.message.split(':').head}") }
    // Route names are looked up per subnet: "home" maps to alpha/space in alpha.
    println(s"buildRoute(alpha, home): ${client.buildRoute("alpha", "home", 1).map(_.originNode.pk)}")
    // An unknown route name is expected to give None rather than an error.
    println(s"buildRoute(alpha, nowhere): ${client.buildRoute("alpha", "nowhere", 1)}")
    // The origin of a search graph is expected to be a Search; because the match has no other
    // case, anything else would throw MatchError.
    client.search("town", 1, limit = 2).originNode match {
      case search: ig.Search => println(s"search(town, limit 2): ${search.results.map { case (s, es) => s.id -> es.map(_.pk) }}")
    }
    println(s"indexTree(alpha): ${client.indexTree("alpha").map(_.map(_.content.text))}")
    println(s"indexLine(alpha/claim): ${client.indexLine("alpha/claim").map(_.map(_.pk))}")
    println(s"indexTrace(alpha/claim): ${client.indexTrace("alpha/claim").map(_.nodes.map(_.pk))}")
    // routes.debugNodes maps alpha to alpha/claim.
    println(s"debug(alpha): ${client.debug("alpha")}")

    // For each key, prints the values the client derives from annotations, props and text.
    for (pk <- Seq("alpha/claim", "alpha/space", "alpha/object", "alpha/line/assume")) {
      val n = client.node[ig.Node](pk)
      println(s"$pk: name '${n.name}', title '${n.title}', href ${n.href}, lead '${n.lead.map(_.flat).getOrElse("")}', " +
        s"read time ${n.defaultReadTime}, claim counts ${n.totalClaimCounts}, by ${n.localAttributions.map(_.username)}")
    }
    // previous is expected to be beta/steps/first, the segment listed before it in the sequence.
    val second = client.node[ig.Segment]("beta/steps/second")
    println(s"beta/steps/second: name '${second.name}', title '${second.title}', previous ${second.previous.map(_.pk)}")
    // The face has no text or name of its own, so any name printed here comes through its target.
    println(s"alpha/face: name '${client.node[ig.Face]("alpha/face").name}'")

    // Builds from alpha/line so that the require node is part of a built graph, where its edge can
    // be followed. .get throws if the build gives no graph.
    val require = client.build("alpha/line", 1).get.nodes("alpha/line/require").asInstanceOf[ig.Require]
    // gamma belongs to vnet other, which makes it off network when seen from main.
    val far = require.required.node
    println(s"alpha/line/require -> ${far.pk}: off network ${far.isOffNetwork}, vnet ${far.vnet.id}, " +
      s"require effectively off network ${NodeHelpers.effectivelyOffNetwork(require)}")
  }
}
