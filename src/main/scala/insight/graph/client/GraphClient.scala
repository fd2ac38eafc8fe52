/*
 * Serves graph queries for one vnet and compilation. Each graph call builds a fresh GraphBuilder
 * inside a timing wrapper that logs how long the call took. Index and debug lookups read the
 * compilation directly. indexTrace combines get, indexLine and node.
 */
package insight.graph.client

import com.twitter.logging.{Logger, NullLogger}
import com.twitter.util.{Duration, Stopwatch}
import insight.graph.{Graph, Node}
import insight.io.index.{IndexContent, IndexItem}
import insight.io.{SubnetId, PathKey, VnetId}
import insight.iocache.Compilation

import scala.reflect.ClassTag

case class GraphClient(vnetId: VnetId, compilation: Compilation, logger: Logger = NullLogger) {

  /**
   * Runs f once and logs the message with the elapsed time in milliseconds. If f throws, nothing
   * is logged.
   */
  private def log[T](message: String)(f: () => T): T = {
    val elapsed = Stopwatch.start()
    val r = f()
    val time = elapsed()
    logger.info("%s: %s".format(message, Duration.fromMilliseconds(time.inMillis)))

    r
  }

  def get(pk: PathKey, degrees: Int = 1): Option[Node] =
    log (s"get($pk@$vnetId, degrees=$degrees)") { () =>
      GraphBuilder(vnetId, compilation)
        .build(pk, degrees)
        .map(_.originNode)
    }

  def debug(subnetId: SubnetId): Option[PathKey] = compilation.routes.getDebugNode(subnetId)

  /**
   * The ClassTag makes the match on T check the runtime class, which erasure would otherwise stop.
   * A missing node or a node of another type goes to GraphError.internal.
   */
  def node[T <: Node](pk: PathKey, degrees: Int = 1)(implicit ct: ClassTag[T]): T =
    log (s"node($pk@$vnetId, degrees=$degrees)") { () =>
      GraphBuilder(vnetId, compilation)
        .build(pk, degrees)
        .map{ g =>
          val n = g.originNode
          n match {
            case t: T => t
            case _ =>
              GraphError.internal(s"Invalid node found for require[$ct]($pk): Found ${n.getClass.getName}: $n;")
          }
        }
        .getOrElse(GraphError.internal(s"Required node $pk not found"))
    }

  def buildRoute(subnetId: SubnetId, route: String, degrees: Int): Option[Graph] =
    log (s"buildRoute($subnetId@$vnetId/$route, degrees=$degrees)") { () =>
      GraphBuilder(vnetId, compilation)
        .buildRoute(subnetId, route, degrees)
    }

  def build(pk: PathKey, degrees: Int): Option[Graph] =
    log (s"build($pk@$vnetId, degrees=$degrees)") { () =>
      GraphBuilder(vnetId, compilation)
        .build(pk, degrees)
    }

  /**
   * Only the log message trims the query; the builder gets it untrimmed.
   */
  def search(query: String, degrees: Int, limit: Int = 10): Graph =
      log (s"search(${query.trim}@$vnetId, degrees=$degrees, limit=$limit)") { () =>
        GraphBuilder(vnetId, compilation)
          .search(query, degrees, limit)
      }

  /**
   * Yields None only when get finds no origin node; a missing index line gives an empty trace.
   * Example: line [A, B, pk, C] drops A, skips pk and becomes [C, B].
   */
  def indexTrace(pk: PathKey): Option[IndexTrace] =
    get(pk).map { g =>
      val nodes = indexLine(pk)
        .getOrElse(Nil)
        .drop(1) // skip the first entry of the line
        .foldLeft(Seq.empty[Node]) {
          case (nodes, ic) if (ic.pk != pk) =>
            nodes :+ (node[Node](ic.pk))
          case (nodes, _) =>
            nodes
        }
      IndexTrace(nodes.reverse)
    }

  def indexTree(subnetId: SubnetId): Option[Seq[IndexItem]] = compilation.index.getTree(subnetId)

  def indexLine(pk: PathKey): Option[Seq[IndexContent]] = compilation.index.getLine(pk)
}

case class IndexTrace(nodes: Seq[Node])
