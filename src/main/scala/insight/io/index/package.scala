package insight.io

package object index {

  /** seo holds lower-case keywords, matched whole by the search. */
  case class IndexContent(pk: PathKey, text: String, seo: Seq[String])

  /** One subnet's index is a tree of these. */
  case class IndexItem(content: IndexContent, children: Seq[IndexItem])
}
