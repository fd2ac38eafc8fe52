package insight

/**
 * The compiled network as the graph client reads it: keys, and the case classes of the
 * sub-packages that a caller fills into an [[insight.iocache.Compilation]].
 */
package object io {

  /** A node's key: its path segments joined by '/', the subnet id first. */
  type PathKey = String

  type SubnetId = PathKey

  type VnetId = PathKey

  /** A node's key split into its segments. */
  type Path = List[String]
}
