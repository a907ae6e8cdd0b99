/*
 * Finds BaseData matching an input (findMatches) or checks one candidate (objectMatch), both
 * driven by a MatcherContext. The context keeps a root partition and a result limit from
 * construction. It also holds per-pass source-domain and visited maps, set later through
 * package-private setters.
 */
package com.ixderio.config;

import com.ixderio.APIException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A matching strategy to widen the lookup mechanisms for BaseData.
 */
public interface IBaseDataMatcher {

	/**
	 * Search for objects that match the given BaseData.
	 */
	public List<? extends BaseData> findMatches(BaseData input, MatcherContext context) throws APIException;

	public boolean objectMatch(BaseData test, BaseData input, MatcherContext context) throws APIException;

	public static class MatcherContext {

		// Fields set at construction
		private Map<String, Set<IBaseDataRef>> itsRootPartition;
		/**
		 * Upper bound on results, read by matchers through getMaxResults.
		 */
		private int itsMaxResults;

		// Mutable PerPass Fields
		private Map<BaseData, Collection<IBaseDataRef>> itsSourceDomains;
		private Map<Object, Boolean> itsVisited;

		/**
		 * Package-private, so only this package can create contexts.
		 */
		MatcherContext(Map<String, Set<IBaseDataRef>> rootPartition, int maxResults) {
			itsRootPartition = rootPartition;
			itsMaxResults = maxResults;
		}

		Map<String, Set<IBaseDataRef>> getRootPartition() {
			return itsRootPartition;
		}

		public int getMaxResults() {
			return itsMaxResults;
		}

		void setSourceDomains(Map<BaseData, Collection<IBaseDataRef>> sourceDomains) {
			itsSourceDomains = sourceDomains;
		}

		/**
		 * Throws NullPointerException unless setSourceDomains was called first; returns null for a
		 * banner with no entry.
		 */
		Collection<IBaseDataRef> findInstancesFromSourceDomain(BaseData sourceBanner) {
			return itsSourceDomains.get(sourceBanner);
		}

		void setVisited(Map<Object, Boolean> visited) {
			itsVisited = visited;
		}

		Map<Object, Boolean> getVisited() {
			return itsVisited;
		}
	}// MatcherContext
}
