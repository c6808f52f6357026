/*
 * Handles one freshly accepted connection on a pool thread. It reads the first token as an
 * identity, then hands the socket and the same Scanner to a car or client handler thread, or
 * replies with an error. The pool thread finishes here, and the started handler thread owns the
 * connection afterwards.
 */
package de.drarivo.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ThreadHandler implements Runnable {
	private Socket clientSocket;
	private Server server;
	
	public ThreadHandler(Socket client, Server s) {
		clientSocket = client;		
		server = s;
	}
	@Override
	public void run() {
		Scanner in = null;
		PrintWriter  out = null;
		try {
			in = new Scanner(clientSocket.getInputStream());
			out = new PrintWriter(clientSocket.getOutputStream(),true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String id = "";
		try {
			id = in.next();
		} catch (NoSuchElementException e) {
			// closed before it named itself
			in.close();
		}
		// An empty id means the stream ended before any token, so nothing is registered.
		if (!id.isEmpty()) {
			switch (id) {
			case "ID:CAR":
				CarThreadHandler car = new CarThreadHandler(clientSocket,server, in);
				try {
					// Registration comes before start, so a rejected second car never gets a
					// running thread. Closing the Scanner closes the socket's input stream and
					// with it the socket.
					server.setCar(car);
					car.start();
					System.out.println("[Server] mit CAR verbunden IP: " + clientSocket.getLocalAddress());
				} catch (CarException e) {
					
					out.println("[ERROR]:" + e);
					in.close();
				}
				
				break;
			case "ID:CLIENT":
				ClientThreadHandler client = new ClientThreadHandler(clientSocket, server, in);
				try {
					server.setClient(client);
					client.start();
					System.out.println("[Server] mit CLIENT verbunden IP: " + clientSocket.getLocalAddress());
				} catch (ClientException e) {
					
					out.println("[ERROR]:" + e);
					in.close();
				}
				break;
			default:
				out.println("ERROR:UNKNOWN ID");
				System.out.println("[Server] Fehlgeschlagende Verbindung wegen falscher ID IP: " + clientSocket.getLocalAddress());
				in.close();
				break;
			}
		}

		
	}


}
