/*
 * Contract for sources that build a fetcher for a parameter list and report whether they hold any
 * readers.
 */
package com.weltetia.candy.decode;

public interface ValueProviderInterface {
	ValueFetcherInterface getValueFetcher(Parameter... parameters);
	boolean isEmpty();
}
