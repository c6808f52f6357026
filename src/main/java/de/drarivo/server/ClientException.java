/*
 * Unchecked error raised when a second client tries to register.
 */
package de.drarivo.server;

public class ClientException extends RuntimeException {
	public ClientException () {
		
	}
	public ClientException (String s) {
		super(s);
	}
}
