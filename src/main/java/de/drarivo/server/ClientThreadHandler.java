/*
 * Serves the single registered client connection. Its thread reads whitespace-separated tokens and
 * passes each to the server for delivery to the car, replying with an ERROR line when no car is
 * online. QUIT, a dropped stream or a kick from the server console ends it. The kicked flag tells
 * the read loop that kick has already freed the client slot and closes the socket itself.
 */
package de.drarivo.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ClientThreadHandler extends Thread {
	private Socket clientSocket;
	private Server server;
	private PrintWriter out;
	private Scanner in;
	/**
	 * Volatile because kick runs on the console thread while run reads the flag on this handler's
	 * thread.
	 */
	private volatile boolean kicked;
	
	public ClientThreadHandler (Socket socket, Server server, Scanner in) {
		this.clientSocket = socket;		
		this.server = server;
		this.in = in;
		// open the streams of the client socket
		try {
			out = new PrintWriter(clientSocket.getOutputStream(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public InetAddress getLocalAdress() {
		return clientSocket.getLocalAddress();
	}
	
	@Override
	public void run() {
		// forward commands to the car until QUIT, then close the client connection gracefully
		String command  = "";
		
		while (true) {
			try {
				command = in.next();				
			} catch (NoSuchElementException e) {
				System.out.println("[SERVER] lost connection to client with "+ clientSocket.getLocalAddress());
				// a kicked client's place is already free, and kick() closes its socket
				if (!kicked) {
					server.setClient(null);
					in.close();
				}
				return;
			}
			if (!command.isEmpty()) {
				if(command.equalsIgnoreCase("QUIT")) {
					break;
				}if (!command.isEmpty()) {					
					try {
						server.sendCommand(command);
						System.out.println("[Server] Befehl "+command+" von Client gesendet");
					} catch (CarException e) {
						out.println("ERROR:" + e);
					}
					
				}
			}
			
		}
		// Reached only on QUIT; freeing the slot lets another client register.
		server.setClient(null);		
		
		System.out.println("[SERVER] Client with ip " + clientSocket.getLocalAddress() + " has quitted");
		if(!clientSocket.isClosed()) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void kick() {
		try {
			// Set before shutting the input, so the read loop, which then fails, does not clear a
			// slot that may already hold a new client.
			kicked = true;
			// nothing the client sends from now on reaches the car
			clientSocket.shutdownInput();
			send("QUIT");
			clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void send(String command) {
		try {
			out.println("QUIT");
		} catch (NoSuchElementException e) {
			server.setClient(null);
			System.out.println("[SERVER] lost connection to client with "+ clientSocket.getLocalAddress());
		}
		
	}
}
