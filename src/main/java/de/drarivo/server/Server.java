/*
 * Central relay between at most one car and one client connection. The constructor never returns
 * normally: it binds the port, starts a console command thread, then accepts connections forever.
 * Each connection goes to a pooled ThreadHandler, which registers it through setCar or setClient.
 * The two volatile fields are the shared slots. The setters are synchronized so two simultaneous
 * registrations cannot both succeed, and passing null frees a slot.
 */
package de.drarivo.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {
	private int port;
	private volatile CarThreadHandler car;
	private volatile ClientThreadHandler client;
	
	public Server(int port) {
		this.port = port;
		try {
			start(port);
		} catch (IOException e) {			
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Reads the car field without locking; the volatile read sees the latest registered handler. A
	 * missing car becomes a CarException, which the client handler reports back.
	 */
	public void sendCommand(String command)throws CarException {
		if(car != null) {
			car.doCommand(command);
		} else {
			System.out.println("[SERVER] could not send command '" + command + "' because car is not avaible");
			throw new CarException("Car not online");
			
		}
	}

	public synchronized void setCar(CarThreadHandler car)throws CarException{
		
		if (car != null) {
			if (this.car != null) {				
				System.out.println("[Server] could not to connect ip "+car.getLocalAdress()+" as car, because already connected");
				throw new CarException("already connected");
			}
			this.car=car;
		} else {
			this.car = null;
		}
	}
	
	public synchronized void setClient(ClientThreadHandler client)throws ClientException {
		
		if (client != null) {
			if (this.client != null) {
				System.out.println("[Server] could not connect to ip " + client.getLocalAdress() + " as client, because already connected");
				throw new ClientException("already connected");
			}
			
			this.client = client;
		} else {
			this.client = null; 
		}
	}
	
	

	public synchronized void kickClient() {
		// The handler is taken and the slot freed before kick, so a new client can register at
		// once.
		ClientThreadHandler kicked = client;
		setClient(null);
		if (kicked != null) {
			kicked.kick();
		}
	}

	public synchronized void stop () {
		System.out.println("[SERVER] Server will stop in a few seconds!");
		if(car != null) {
			car.doCommand("QUIT");
			car.interrupt();
		}
		if (client!= null) {
			client.send("QUIT");
			client.interrupt();
		}
		
		
		System.exit(-1);
	}
	
	public void start (int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		ExecutorService pool = Executors.newCachedThreadPool();
		System.out.println("[SERVER] started service on port "+ port +" IP: "+ InetAddress.getLocalHost());
		ServerCommandHandler serverCommand = new ServerCommandHandler(this);
		serverCommand.start();
		
		while (true) {
			Socket clientSocket = null;
			try {
				clientSocket = server.accept();
				System.out.println("[SERVER] connected with ip "+clientSocket.getLocalAddress());
				pool.execute(new ThreadHandler(clientSocket, this));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
}
