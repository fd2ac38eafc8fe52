package insight.io

import insight.io.ast.Assert

package object prop {

  case class Props(length: Length, assertCounts: AssertCounts, modelCounts: ModelCounts, attributions: Attributions)

  case class Length(local: Int, downstream: Int)

  case class ModelCounts(local: Int, total: Int)

  case class AssertCounts(local: AssertCounts.Asserts, downstream: AssertCounts.Asserts = Map.empty) {

    /** The local counts of the asserts on claims, references to objects left out. */
    def localClaimCounts: AssertCounts.Asserts = local - Assert.ReferToObject
  }

  object AssertCounts {
    type Asserts = Map[Assert.Kind, Int]
  }

  /** Usernames, resolved through the compilation's authors. */
  case class Attributions(local: Set[String], downstream: Seq[(String, Int)])
}
