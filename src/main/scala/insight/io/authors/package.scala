/*
 * An author record, found by username through the compilation's authors cache.
 */
package insight.io

package object authors {

  case class Author(username: String)
}
