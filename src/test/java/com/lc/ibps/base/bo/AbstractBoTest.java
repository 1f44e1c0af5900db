/*
 * Gives every test class a Spring Boot context of BoTestApplication. The context's MongoDB URI
 * points at an in-memory MongoServer, started once per class loader on a free local port, while
 * the relational data goes to MariaDB.
 */
package com.lc.ibps.base.bo;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the module against MariaDB and an in-process MongoDB server on 127.0.0.1.
 */
@SpringBootTest(classes = BoTestApplication.class)
public abstract class AbstractBoTest {

	/**
	 * Static initializers run in text order, so the port is chosen before the static block below
	 * binds the server to it.
	 */
	private static final int MONGO_PORT = freePort();

	static {
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", MONGO_PORT);
	}

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// Database ibps_bo on the in-memory server, resolved when the test context starts.
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_PORT + "/ibps_bo");
	}

	private static int freePort() {
		// Port 0 lets the operating system pick a free port. The socket is closed again before
		// MongoServer binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

}
