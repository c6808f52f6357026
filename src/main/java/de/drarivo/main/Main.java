/*
 * Entry point that starts the server on port 4449.
 */
package de.drarivo.main;

import de.drarivo.server.Server;

public class Main {
	public static void main(String[] args) {
		new Server(4449);
	}
}
