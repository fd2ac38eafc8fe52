/*
 * Builds the graph.Search node for one query. The node has a fixed system path, pk and mask, and
 * its props and attributions are empty. Each result entry becomes a subnet paired with the edges
 * to its matched nodes.
 */
package insight.graph.client.build

import insight.graph
import insight.graph._
import insight.graph.client._
import insight.io._
import insight.io.link.TreeLink
import insight.io.manifest._
import insight.io.mask.Mask
import insight.io.prop._
import insight.iohelp.{Annotations, Ast, Path}

object SearchBuilder {
	val EmptyAttributions = AttributionsProvider(
		local       = () => Set.empty,
		downstreams = () => Seq.empty)

	def apply(query: String, results: Map[PathKey, Seq[PathKey]], subnet: SubnetManifest, vnet: VnetManifest)
	         (implicit build: GraphBuilder): graph.Search = {

		// The meta is built directly rather than through NodeBuilder, because no AST node backs a
		// search. Its attributions provider always returns an empty set and an empty sequence.
		val meta = NodeMeta(
			path = Path.Search,
			pk = Path.SearchPk,
			mask = Mask.Search,
			subnet = subnet,
			vnet = vnet,
			isOffNetwork = false,
			annotations = Annotations(Path.Search, Nil),
			props = Props(Length(0, 0), AssertCounts(Map.empty), ModelCounts(-1, -1), Attributions(Set.empty, Seq.empty)),
			src = Ast.SystemSrc)(EmptyAttributions)

		// Each key is replaced by its subnet from the manifests, so two keys with the same subnet
		// collapse into one entry, and the later one wins. Each pk becomes an edge through a
		// TreeLink.
		val realResults = results.map { case (k, v) =>
			build.manifests.requireSubnet(k) -> v.map(pk => NodeBuilder.edgeTo[graph.Node](TreeLink(pk)))
		}

		graph.Search(meta, query, realResults)
	}
}
