/*
 * Serves one registered car connection. Its thread reads tokens from the car only to notice QUIT
 * or a lost connection, and then clears the server's car slot. Meanwhile doCommand writes the
 * server's commands out to the car. The Scanner is passed in because the ID token was already read
 * from it.
 */
package de.drarivo.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class CarThreadHandler extends Thread{
	private Socket carSocket;
	private Server server;
	private PrintWriter out;
	private Scanner in;
	
	public CarThreadHandler (Socket carSocket, Server server, Scanner in) {
		this.carSocket = carSocket;		
		this.server = server;
		this.in = in;
		// open the streams of the car socket
		try {
			out = new PrintWriter(carSocket.getOutputStream(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		// wait for QUIT to close the car connection gracefully
		while (true) {
			String command = "";
			try {
				// Scanner.next throws NoSuchElementException once the stream ends, which is how a
				// dropped car is detected.
				command = in.next();				
			} catch (NoSuchElementException e) {
				server.setCar(null);		
				System.out.println("[SERVER] lost connection to car with "+ carSocket.getLocalAddress());
				in.close();
				break;
			}
			
			if(carSocket.isClosed()) {
				server.setCar(null);		
				System.out.println("[SERVER] lost connection to car with "+ carSocket.getLocalAddress());
				break;
			}
			
			if(command.equalsIgnoreCase("QUIT")) {
				server.setCar(null);		
				
				System.out.println("[SERVER] Car with ip " + carSocket.getLocalAddress() + " has quitted");
				if(!carSocket.isClosed()) {
					try {
						carSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				break;
			}
		}
	}
	/**
	 * Called from the client handler's thread through Server.sendCommand; the autoflushing writer
	 * sends each command at once.
	 */
	public void doCommand(String command) {
		out.println(command);
		System.out.println("[Server] Befehl " + command + " an Car gesendet");
		
	}
	public InetAddress getLocalAdress () {
		return carSocket.getLocalAddress();
	}
}
