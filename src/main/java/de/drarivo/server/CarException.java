/*
 * Unchecked error for a missing car or a second car registration.
 */
package de.drarivo.server;

public class CarException extends RuntimeException {
	public CarException () {
		
	}
	public CarException (String s) {
		super(s);
	}
}
