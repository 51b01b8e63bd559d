package com.fenbenor.pritatix.campaign;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface PritatixInterface {
	/**
	 * Lets the application replace a url before Pritatix opens it
	 * @param url url to be opened
	 * @return the url to use instead
	 */
	public String pritatixWillOpenURL(String url);
}
