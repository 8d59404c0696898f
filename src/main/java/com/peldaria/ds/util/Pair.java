package com.peldaria.ds.util;

/**
 * Two values held together, such as a name and its value or a host and its port.
 */
public class Pair<A, B> {
	/**
	 * Fields are public and can be reassigned. No equals or hashCode is defined, so pairs compare
	 * by identity.
	 */
	public A first;
	public B second;

	public Pair(A theFirst, B theSecond) {
		first = theFirst;
		second = theSecond;
	}
}
