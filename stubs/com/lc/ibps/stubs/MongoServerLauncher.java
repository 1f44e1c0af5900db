package com.lc.ibps.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: starts the in-memory mongo-java-server on 127.0.0.1 at the port
 * given as first argument or system property "mongo.port" (default 27017) and keeps running.
 */
public class MongoServerLauncher {

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("mongo-java-server listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
