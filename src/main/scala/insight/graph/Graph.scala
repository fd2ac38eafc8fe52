/*
 * Holds a graph around one origin node, with its subnet, vnet, a degrees count, and node and
 * subnet maps keyed by PathKey.
 */
package insight.graph

import insight.io._, manifest._
import insight.iocache.PkCache

/**
 * PkCache lookups read only nodes, so the separate renderable map plays no part in them.
 */
case class Graph(
                  originNode: Node,
                  originSubnet: SubnetManifest,
                  originVnet: VnetManifest,
                  degrees: Int,

                  renderable: Map[PathKey, Node],

                  nodes: Map[PathKey, Node],
                  subnets: Map[PathKey, SubnetManifest]
                ) extends PkCache[Node] {
  // PkCache lookups are served from the full node map
  def db = nodes
}
