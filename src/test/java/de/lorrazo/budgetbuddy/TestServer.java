package de.lorrazo.budgetbuddy;

import com.sun.net.httpserver.HttpServer;

import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.logic.LoginManager;
import de.lorrazo.budgetbuddy.common.model.AccountGroup;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import stubs.SyncServerStub;

/** Starts the stand-in on the port that stubs/hosts leads the app's host names to. */
public final class TestServer {

	public static SyncServerStub stub;
	private static HttpServer canned, cannedSecure;
	/** the path and query of the last request that the canned server answered */
	public static volatile String cannedRequest;

	public static SyncServerStub start() throws Exception {
		stop();
		stub = new SyncServerStub(1006);
		stub.start(80);
		return stub;
	}

	/** a server that gives every request the same answer */
	public static void startCanned(final String answer) throws Exception {
		stop();
		canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		cannedSecure = SyncServerStub.secure(443);
		for (HttpServer server : new HttpServer[] { canned, cannedSecure }) {
			server.createContext("/", exchange -> {
				exchange.getRequestBody().readAllBytes();
				cannedRequest = exchange.getRequestURI().toString();
				byte[] out = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, out.length);
				exchange.getResponseBody().write(out);
				exchange.close();
			});
			server.start();
		}
	}

	public static void stop() {
		if (stub != null) {
			stub.stop();
			stub = null;
		}
		if (canned != null) {
			canned.stop(0);
			cannedSecure.stop(0);
			canned = null;
		}
	}

	/** the account of that name in a user's group on the stand-in */
	public static SyncServerStub.Account online(String name) {
		for (SyncServerStub.Group group : stub.groups.values()) {
			for (SyncServerStub.Account account : group.accounts.values()) {
				if (!group.template && account.name.equals(name)) {
					return account;
				}
			}
		}
		return null;
	}

	/** registers the user and logs in as the web component does; answers the session token */
	public static String webLogin(String user, String password) {
		LoginManager loginManager = new LoginManager();
		HashMap<String, String> result = new HashMap<String, String>();
		loginManager.register(user, password, user, result);
		if (!loginManager.login(user, password, result)) {
			throw new IllegalStateException(result.get("content"));
		}
		return result.get("content").split(";")[0];
	}

	/** the web component's part: the user's online group, cloned from the template */
	public static String configureGroup(String token, String name) {
		AccountGroupManager manager = new AccountGroupManager();
		String template = null;
		for (AccountGroup group : manager.listAccountGroups(token)) {
			if (group.isTemplate()) {
				template = group.getId();
			}
		}
		manager.cloneAccountGroup(token, template, name, name);
		for (AccountGroup group : manager.listAccountGroups(token)) {
			if (name.equals(group.getName())) {
				return group.getId();
			}
		}
		throw new IllegalStateException("no group " + name);
	}
}
