/*
 * Runs each public job of the graph client against Example.compilation, seen from vnet main, and
 * checks the keys it returns. The build test compares the renderable and loaded key sets at
 * degrees 0 to 2. The search test checks result order, trimming of the query and the limit across
 * subnets. Other tests cover index tree, line and trace, route and debug lookups, and logsEachCall
 * captures the log records to expect exactly one INFO message per call.
 */
package insight.graph.client

import java.util.logging.{Handler, Level, LogRecord}

import com.twitter.logging.Logger
import insight.example.Example
import insight.graph._
import insight.io.PathKey
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

/** One test a job of the client, on the example compilation. */
class GraphClientTest {
  /**
   * Built without a logger; logsEachCall makes its own client with a captured one.
   */
  private val client = GraphClientFactory()("main", Example.compilation)

  /**
   * Turns a search graph into subnet id → result keys; a non-Search origin throws MatchError.
   */
  private def results(graph: Graph): Map[String, Seq[PathKey]] = graph.originNode match {
    case search: Search => search.results.map { case (subnet, edges) => subnet.id -> edges.map(_.pk) }
  }

  @Test def build(): Unit = {
    val around = Set("alpha/claim", "alpha/space", "alpha/line/assume", "alpha/reject", "alpha/object")
    val beyond = Set("alpha/subject", "beta/doc", "beta/and")
    val graphs = (0 to 2).map(client.build("alpha/claim", _).get)
    assertTrue(graphs.forall(_.originNode.pk == "alpha/claim"))
    // The expected loaded nodes reach one ring past what is renderable: degree 0 loads "around"
    // but renders only the claim, and degree 2 renders alpha/space/embeds while the loaded nodes
    // stay at around ++ beyond.
    assertEquals(Seq(Set("alpha/claim"), around, around ++ beyond + "alpha/space/embeds"), graphs.map(_.renderable.keySet))
    assertEquals(Seq(around, around ++ beyond, around ++ beyond), graphs.map(_.nodes.keySet))
    assertEquals(Set("alpha", "beta"), graphs(1).subnets.keySet)
    val claim = graphs(1).originNode.asInstanceOf[Claim]
    // Only the Assume assert is expected here; alpha/reject, which also reaches the claim, belongs
    // in rejectedBy.
    assertEquals(Set("alpha/line/assume"), claim.assertedBy.assumedBy.map(_.pk))
  }

  @Test def getAndNode(): Unit = {
    assertEquals(Some("alpha/space"), client.get("alpha/space").collect { case space: Space => space.pk })
    assertEquals(None, client.get("alpha/nowhere"))
    assertEquals("alpha/line", client.node[Line]("alpha/line").pk)
    // A missing key and a key of the wrong kind are both expected as GraphError, not as the
    // caches' NoSuchElementException or ClassCastException.
    assertThrows(classOf[GraphError], () => client.node[Claim]("alpha/nowhere"))
    assertThrows(classOf[GraphError], () => client.node[Claim]("alpha/space"))
  }

  @Test def buildRoute(): Unit = {
    assertEquals(Some("beta/steps"), client.buildRoute("beta", "start", 1).map(_.originNode.pk))
    // Route names belong to one subnet: "home" exists only in alpha.
    assertEquals(None, client.buildRoute("beta", "home", 1))
  }

  @Test def search(): Unit = {
    // Keyword matches first, then text matches shortest first: "Quiet town" before "The model of the town".
    assertEquals(Map("alpha" -> Seq("alpha/space", "alpha/claim", "alpha/model"), "beta" -> Seq("beta/steps")),
      results(client.search(" Town ", 1)))
    assertEquals(Map("beta" -> Seq("beta/doc")), results(client.search("notes", 1)))
    // The limit is spent in alpha, in index order, before beta is searched.
    assertEquals(Map("alpha" -> Seq("alpha/space", "alpha/model")), results(client.search("town", 1, limit = 2)))
  }

  @Test def index(): Unit = {
    assertEquals(Some(Seq("alpha/space")), client.indexTree("alpha").map(_.map(_.content.pk)))
    assertEquals(Some(Seq("alpha/space", "alpha/model", "alpha/line", "alpha/claim")), client.indexLine("alpha/claim").map(_.map(_.pk)))
    assertEquals(Some(Seq("alpha/line", "alpha/model")), client.indexTrace("alpha/claim").map(_.nodes.map(_.pk)))
  }

  @Test def debug(): Unit = assertEquals(Some("beta/doc"), client.debug("beta"))

  @Test def logsEachCall(): Unit = {
    val records = mutable.Buffer[LogRecord]()
    val logger = Logger.get("test")
    // Keeps the records from reaching parent handlers, so the buffer holds this client's records
    // alone.
    logger.setUseParentHandlers(false)
    logger.addHandler(new Handler {
      def publish(record: LogRecord): Unit = records += record
      def flush(): Unit = ()
      def close(): Unit = ()
    })
    val client = GraphClientFactory(logger)("main", Example.compilation)
    client.get("alpha/claim")
    client.search("town", 0)
    // Only the text before the first ": " is compared; the search line shows the default limit of
    // 10.
    assertEquals(Seq("get(alpha/claim@main, degrees=1)", "search(town@main, degrees=0, limit=10)"),
      records.map(_.getMessage.split(": ").head))
    assertTrue(records.forall(_.getLevel == Level.INFO))
  }
}
