/*
 * Creates a GraphClient for a vnet and compilation, passing along one logger that defaults to
 * NullLogger.
 */
package insight.graph.client

import com.twitter.logging.{Logger, NullLogger}
import insight.io._
import insight.iocache._

case class GraphClientFactory(logger: Logger = NullLogger) {
  def apply(vnetId: VnetId, compilation: Compilation): GraphClient = {
    GraphClient(vnetId, compilation, logger)
  }
}
