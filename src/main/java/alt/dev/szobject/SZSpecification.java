package alt.dev.szobject;

import alt.dev.szfoundation.SZQualifier;

/**
 * A query: the class of the objects, the qualifier they must satisfy and how many to fetch.
 */
public class SZSpecification {

	private final Class _entityClass;
	private final SZQualifier _qualifier;
	private int _fetchLimit = 0;
	private int _lastFetchCount = 0;

	public SZSpecification(Class entityClass, SZQualifier qualifier) {
		if ( entityClass == null ) {
			throw( new IllegalArgumentException("SZSpecification: null class.") );
		}
		_entityClass = entityClass;
		_qualifier = qualifier;
	}

	Class entityClass() { return( _entityClass ); }

	SZQualifier qualifier() { return( _qualifier ); }

	int fetchLimit() { return( _fetchLimit ); }

	/**
	 * 0, the default, fetches every match.
	 */
	public void setFetchLimit(int limit) { _fetchLimit = limit; }

	/**
	 * How many objects matched in the last fetch, before the fetch limit was applied.
	 */
	public int lastFetchCount() { return( _lastFetchCount ); }

	void setLastFetchCount(int count) { _lastFetchCount = count; }
}
