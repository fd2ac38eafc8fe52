package insight.io

package object link {

  /** A link as written in a node's source, resolved through the compilation's link table. */
  case class LinkSource(ref: String)

  /** A link to a node of the tree by its key. */
  case class TreeLink(pk: PathKey)
}
