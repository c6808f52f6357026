/*
 * Console test driver that opens two connections to a server on localhost port 4449, registers one
 * as car and one as client, then sends commands through the client connection and prints each
 * token the car connection receives. Commands come from standard input until "q".
 */
package de.drarivo.main;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class Test extends Thread{
	public Test () {
		
	}
	
	public static void main(String[] args) {
		new Test().start();
	}
	
	public void run () {
		Socket serverClient;
		Socket serverCar;
		try {
			serverClient = new Socket("localhost", 4449);
			serverCar = new Socket("localhost", 4449);
			Scanner inClient = new Scanner(serverClient.getInputStream());
			PrintWriter outClient = new PrintWriter(serverClient.getOutputStream(), true);
			Scanner inCar = new Scanner(serverCar.getInputStream());
			PrintWriter outCar = new PrintWriter(serverCar.getOutputStream(), true);
			Scanner user = new Scanner(System.in);
			
			
			outCar.println("ID:CAR");
			// the server confirms no ID: give it time to register the car before the client drives it
			sleep(500);
			System.out.println("[CAR] als Car angemeldet");
			outClient.println("ID:CLIENT");
			System.out.println("[CLIENT] als Client angemeldet");
			outClient.println("RIGHT");
			System.out.println("[Client] Befehl RIGHT gesendet");
			// Blocks until the server forwards RIGHT to the car connection, which shows the
			// client-to-car path works.
			System.out.println("[CAR] Befehl " + inCar.next() +" ausgeführt");
			
			
			while (true) {
				String command = user.next();
				// Any letter case of q ends the test, and closing both sockets lets the server see
				// both connections end.
				if(command.equalsIgnoreCase("q")) {
					serverCar.close();
					serverClient.close();
					return;
				}
				outClient.println(command);
				System.out.println("[CLIENT] Befehl " + command + " gesendet");
				System.out.println("[CAR] Befehl " + inCar.next() +" ausgeführt");
			}
			
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
