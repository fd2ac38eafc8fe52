/*
 * JUnit checks on the shared example compilation: resolving a link from a claim, the error for an
 * unknown link, and index lookups that find nothing.
 */
package insight.iocache

import insight.example.Example
import insight.io.link.LinkSource
import org.junit.Assert._
import org.junit.Test

class IoCacheTest {
  private val compilation = Example.compilation

  @Test def resolveOfAMissingLinkThrowsNamingIt(): Unit = {
    val claim = compilation.ast.require[insight.io.ast.Claim]("alpha/claim")
    // Resolving link "p" from the claim at "alpha/claim" gives the pk "alpha/claim/p".
    assertEquals("alpha/claim/p", compilation.resolve(claim, LinkSource("p")).pk)
    // An unknown link throws NoSuchElementException, whose message must contain the link name.
    val e = assertThrows(classOf[NoSuchElementException], () => compilation.resolve(claim, LinkSource("missing")))
    assertTrue(e.getMessage.contains("missing"))
  }

  @Test def indexLineOfAKeyNotInTheIndex(): Unit = {
    // An absent key yields None rather than throwing, for a nested path and a top-level name
    // alike.
    assertEquals(None, compilation.index.getLine("alpha/object"))
    assertEquals(None, compilation.index.getLine("gamma"))
  }
}
