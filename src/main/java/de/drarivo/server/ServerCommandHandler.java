/*
 * Reads whitespace-separated console words on its own thread. QUIT, in any letter case, stops the
 * whole server, and KICKCLIENT disconnects the current client.
 */
package de.drarivo.server;

import java.io.PrintWriter;
import java.util.Scanner;

public class ServerCommandHandler extends Thread {
	
	private PrintWriter out;
	private Scanner user;
	private Server server;
	
	public ServerCommandHandler (Server server) {
		this.server = server;
		user = new Scanner(System.in);
	}
	public void run () {
		while(true) {
			String command = user.next();
			if(command.equalsIgnoreCase("QUIT")) {
				server.stop();
			}
			if(command.equalsIgnoreCase("KICKCLIENT")) {
				server.kickClient();
			}
		}
	}
	
}
