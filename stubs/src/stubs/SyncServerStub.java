/*
 * STAND-IN for the app's web server, which can't be had here. It serves, in memory, what the app
 * and its common library send to sync-server.example and www.finance-app.example: users, devices
 * and sessions, account groups cloned from the template in stubs/template.json, account types,
 * accounting rules, accounts, entries booked by the group's rules, settings, uploaded receipts,
 * the map from the ids that a client sent to the ids given here, the update check and bug reports.
 * Run alone: see README.md. stubs/hosts points both host names at 127.0.0.1; the sync server is
 * reached over HTTPS with the certificate in stubs/stand-in.p12, which the clients trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerStub {

	public static final String ROOT = "19";

	public static class User {
		public String name, password, email;
		public String activeGroup;
		public boolean loggedInBefore;
		public List<String> devices = new ArrayList<>();
		public Map<String, String> settings = new LinkedHashMap<>();
	}

	public static class Type {
		public String id, name, parent = "";
	}

	public static class Rule {
		public String id, source, destination;
		public boolean sourceIncrement, destinationIncrement;
	}

	public static class Account {
		public String id, name, type, parent;
		public double balance;
		public boolean hidden, disabled;
	}

	public static class Entry {
		public String id, name, source, destination, valueDate, creationDate, vat;
		public double amount;
		public boolean deleted;
		public JSONObject file;
	}

	public static class Group {
		public String id, name, owner;
		public boolean template;
		public Map<String, Type> types = new LinkedHashMap<>();
		public Map<String, Rule> rules = new LinkedHashMap<>();
		public Map<String, Account> accounts = new LinkedHashMap<>();
		public Map<String, Entry> entries = new LinkedHashMap<>();
		/** what a client called the objects it created, to the ids given here */
		public Map<String, String> mappings = new LinkedHashMap<>();
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Map<String, String> sessions = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	public final List<String> bugReports = new ArrayList<>();
	public volatile int latestVersion;
	private int nextId = 100;
	private HttpServer server;
	private HttpsServer secureServer;

	public SyncServerStub(int latestVersion) throws Exception {
		this.latestVersion = latestVersion;
		loadTemplate(new JSONObject(new String(Files.readAllBytes(new File("stubs/template.json").toPath()),
				StandardCharsets.UTF_8)));
	}

	public static void main(String[] args) throws Exception {
		SyncServerStub stub = new SyncServerStub(Integer.getInteger("stub.latestVersion", 1006));
		stub.start(Integer.getInteger("stub.port", 80));
		System.out.println("stand-in server listening on 127.0.0.1:" + stub.server.getAddress().getPort()
				+ " and, with TLS, on 127.0.0.1:" + stub.secureServer.getAddress().getPort());
	}

	/** plain HTTP on the port (the update host), HTTPS on stub.tlsPort (the sync server) */
	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		secureServer = secure(Integer.getInteger("stub.tlsPort", 443));
		secureServer.createContext("/", this::handle);
		secureServer.start();
	}

	/** an HTTPS server with the stand-in's certificate for sync-server.example, stubs/stand-in.p12 */
	public static HttpsServer secure(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
			keys.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "stand-in".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		return https;
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
	}

	private String newId() {
		return "" + nextId++;
	}

	private void loadTemplate(JSONObject t) throws JSONException {
		Group g = new Group();
		g.id = newId();
		g.name = t.getString("name");
		g.template = true;
		groups.put(g.id, g);
		JSONArray types = t.getJSONArray("types");
		for (int i = 0; i < types.length(); i++) {
			addType(g, types.getString(i), "");
		}
		JSONArray rules = t.getJSONArray("rules");
		for (int i = 0; i < rules.length(); i++) {
			JSONObject r = rules.getJSONObject(i);
			addRule(g, typeByName(g, r.getString("source")).id, typeByName(g, r.getString("destination")).id,
					r.getBoolean("sourceIncrement"), r.getBoolean("destinationIncrement"));
		}
		addTemplateAccounts(g, t.getJSONArray("accounts"), ROOT, null);
	}

	private void addTemplateAccounts(Group g, JSONArray accounts, String parent, String type) throws JSONException {
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			String accountType = a.has("type") ? typeByName(g, a.getString("type")).id : type;
			Account account = addAccount(g, a.getString("name"), accountType, parent, 0);
			addTemplateAccounts(g, a.optJSONArray("children"), account.id, accountType);
		}
	}

	private Type addType(Group g, String name, String parent) {
		Type type = new Type();
		type.id = newId();
		type.name = name;
		type.parent = parent;
		g.types.put(type.id, type);
		return type;
	}

	private Rule addRule(Group g, String source, String destination, boolean sourceIncrement,
			boolean destinationIncrement) {
		Rule rule = new Rule();
		rule.id = newId();
		rule.source = source;
		rule.destination = destination;
		rule.sourceIncrement = sourceIncrement;
		rule.destinationIncrement = destinationIncrement;
		g.rules.put(rule.id, rule);
		return rule;
	}

	private Account addAccount(Group g, String name, String type, String parent, double balance) {
		Account account = new Account();
		account.id = newId();
		account.name = name;
		account.type = type;
		account.parent = parent;
		account.balance = balance;
		g.accounts.put(account.id, account);
		return account;
	}

	private static Type typeByName(Group g, String name) {
		for (Type type : g.types.values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("no type " + name);
	}

	/** a copy of the template with new ids, whose mappings lead from the template's ids to the copy's */
	private Group cloneGroup(Group template, String name, String owner) {
		Group g = new Group();
		g.id = newId();
		g.name = name;
		g.owner = owner;
		Map<String, String> ids = new HashMap<>();
		ids.put(ROOT, ROOT);
		for (Type t : template.types.values()) {
			ids.put(t.id, addType(g, t.name, t.parent).id);
		}
		for (Rule r : template.rules.values()) {
			addRule(g, ids.get(r.source), ids.get(r.destination), r.sourceIncrement, r.destinationIncrement);
		}
		for (Account a : template.accounts.values()) {
			Account copy = addAccount(g, a.name, ids.get(a.type), ids.get(a.parent), a.balance);
			ids.put(a.id, copy.id);
		}
		return g;
	}

	private void addGroup(User user, Group g) {
		groups.put(g.id, g);
		if (user.activeGroup == null) {
			user.activeGroup = g.id;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ENGLISH);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String answer;
		try {
			if (path.equals("/synchronization/updateavailable.aspx")) {
				answer = "" + (Integer.parseInt(query.get("v")) < latestVersion);
			} else if (path.equals("/mobile/bugreport.aspx")) {
				bugReports.add(new String(body, StandardCharsets.UTF_8));
				answer = "ok";
			} else if (path.equals("/files/create.aspx")) {
				answer = uploadFile(query.get("token"), exchange.getRequestHeaders().getFirst("Content-Type"), body);
			} else {
				JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
				JSONObject data = request.getJSONObject("data");
				answer = message(path, query, request.optString("token"), data.optString("messageType"),
						data.optString("content")).toString();
			}
		} catch (Exception e) {
			answer = "{\"type\": \"failure\", \"content\": " + JSONObject.quote("stand-in could not handle it: " + e) + "}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static JSONObject reply(boolean success, Object content) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("type", success ? "success" : "failure");
		answer.put("content", "" + content);
		return answer;
	}

	private JSONObject message(String path, Map<String, String> query, String token, String type, String content) throws JSONException {
		switch (path) {
		case "/synchronization/register.aspx":
			return register(new JSONObject(content));
		case "/synchronization/requestcredentials.aspx":
		case "/synchronization/requestregisteremail.aspx":
			return findUser(content) != null ? reply(true, "mail sent") : reply(false, "unknown user");
		case "/synchronization/createdevice.aspx":
			return createDevice(new JSONObject(content));
		case "/synchronization/login.aspx":
			return login(new JSONObject(content), query.containsKey("webDevice"));
		default:
			break;
		}
		User user = users.get(sessions.get(query.containsKey("token") ? query.get("token") : token));
		if (user == null) {
			return reply(false, "not logged in");
		}
		switch (path) {
		case "/synchronization/logout.aspx":
			sessions.remove(query.get("token"));
			return reply(true, "logged out");
		case "/synchronization/getsessionstate.aspx":
			JSONObject state = new JSONObject();
			state.put("FirstLogin", !user.loggedInBefore);
			state.put("SessionState", "active");
			state.put("ActiveAccountGroup", user.activeGroup == null ? "" : user.activeGroup);
			state.put("UserIdentifier", user.name);
			return reply(true, state);
		case "/synchronization/deletewebaccount.aspx":
			users.remove(user.name);
			groups.values().removeIf(g -> user.name.equals(g.owner));
			sessions.values().removeIf(user.name::equals);
			return reply(true, "deleted");
		case "/synchronization/legacymappings.aspx":
			return legacyMappings(user, query.get("accountGroup"));
		case "/synchronization/transfer.aspx":
			return transfer(user, type, content);
		default:
			return reply(false, "unknown path " + path);
		}
	}

	// ---------------------------------------------------------------- users, devices, sessions

	private User findUser(String nameOrEmail) {
		for (User user : users.values()) {
			if (user.name.equalsIgnoreCase(nameOrEmail) || user.email.equalsIgnoreCase(nameOrEmail)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject register(JSONObject c) throws JSONException {
		if (findUser(c.getString("username")) != null || findUser(c.getString("email")) != null) {
			return reply(false, "this user is already registered");
		}
		User user = new User();
		user.name = c.getString("username");
		user.password = c.getString("password");
		user.email = c.getString("email");
		users.put(user.name, user);
		return reply(true, "registered");
	}

	private User checkCredentials(JSONObject credentials) throws JSONException {
		User user = findUser(credentials.optString("UserName"));
		return user != null && user.password.equals(credentials.optString("Password")) ? user : null;
	}

	private JSONObject createDevice(JSONObject credentials) throws JSONException {
		User user = checkCredentials(credentials);
		if (user == null) {
			return reply(false, "wrong user name or password");
		}
		String device = "device" + newId();
		user.devices.add(device);
		return reply(true, device);
	}

	private JSONObject login(JSONObject credentials, boolean webDevice) throws JSONException {
		User user = checkCredentials(credentials);
		if (user == null) {
			return reply(false, "wrong user name or password");
		}
		if (!webDevice && !user.devices.contains(credentials.optString("DeviceId"))) {
			return reply(false, "unknown device");
		}
		String token = "token" + newId();
		sessions.put(token, user.name);
		String deviceHash = "hash" + newId();
		user.devices.add(deviceHash);
		JSONObject answer = reply(true, token + ";" + deviceHash);
		user.loggedInBefore = true;
		return answer;
	}

	// ---------------------------------------------------------------- transfer.aspx

	private JSONObject transfer(User user, String type, String content) throws JSONException {
		switch (type) {
		case "accountgroup_list":
			return reply(true, listGroups(user));
		case "accountgroup_create":
			return createGroup(user, new JSONObject(content));
		case "accountgroup_modify": {
			JSONObject c = new JSONObject(content);
			Group g = ownGroup(user, c.getString("ID"));
			g.name = c.getString("AccountGroupName");
			return reply(true, g.id);
		}
		case "accountgroup_delete": {
			Group g = ownGroup(user, new JSONObject(content).getString("ID"));
			groups.remove(g.id);
			if (g.id.equals(user.activeGroup)) {
				user.activeGroup = null;
			}
			return reply(true, g.id);
		}
		case "settings_create":
		case "settings_modify":
			return modifySettings(user, new JSONObject(content));
		case "setting_list": {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> setting : user.settings.entrySet()) {
				list.put(new JSONObject().put("key", setting.getKey()).put("value", setting.getValue()));
			}
			return reply(true, list);
		}
		case "setting_modify": {
			JSONObject c = new JSONObject(content);
			user.settings.put(c.getString("key"), c.getString("value"));
			return reply(true, c.getString("key"));
		}
		case "accounttype_list": {
			JSONArray list = new JSONArray();
			for (Type t : activeGroup(user).types.values()) {
				list.put(new JSONObject().put("ID", t.id).put("Name", t.name).put("ParentType", t.parent));
			}
			return reply(true, list);
		}
		case "accounttype_create": {
			JSONObject c = new JSONObject(content);
			Group g = activeGroup(user);
			Type t = addType(g, c.getString("Name"), c.optString("ParentType"));
			g.mappings.put(c.getString("ID"), t.id);
			return reply(true, t.id);
		}
		case "accountingrule_list": {
			JSONArray list = new JSONArray();
			for (Rule r : activeGroup(user).rules.values()) {
				list.put(new JSONObject().put("ID", r.id).put("SourceAccountType", r.source)
						.put("DestinationAccountType", r.destination).put("SourceAccountIncrement", r.sourceIncrement)
						.put("DestinationAccountIncrement", r.destinationIncrement));
			}
			return reply(true, list);
		}
		case "accountingrule_create": {
			JSONObject c = new JSONObject(content);
			Group g = activeGroup(user);
			Rule r = addRule(g, resolve(g, g.types, c.getString("SourceAccountType")),
					resolve(g, g.types, c.getString("DestinationAccountType")), c.getBoolean("SourceAccountIncrement"),
					c.getBoolean("DestinationAccountIncrement"));
			g.mappings.put(c.getString("ID"), r.id);
			return reply(true, r.id);
		}
		case "account_list":
			return reply(true, listAccounts(groupNamed(user, new JSONObject(content).optString("AccountGroupId"))));
		case "account_create":
			return createAccount(user, new JSONObject(content));
		case "account_modify": {
			JSONObject c = new JSONObject(content);
			Group g = groupOfAccount(user, c.getString("ID"));
			Account a = g.accounts.get(resolve(g, g.accounts, c.getString("ID")));
			a.name = c.getString("Name");
			a.hidden = c.optBoolean("Hidden", a.hidden);
			a.disabled = c.optBoolean("Disabled", a.disabled);
			return reply(true, a.id);
		}
		case "account_delete": {
			JSONObject c = new JSONObject(content);
			Group g = groupOfAccount(user, c.getString("ID"));
			String id = resolve(g, g.accounts, c.getString("ID"));
			deleteAccount(g, id);
			return reply(true, id);
		}
		case "accountentry_create":
			return createEntry(user, new JSONObject(content));
		case "accountentry_modify": {
			JSONObject c = new JSONObject(content);
			Entry e = entry(user, c.getString("ID"));
			if (c.has("Name")) {
				e.name = c.getString("Name");
			}
			String vat = vat(c);
			if (vat != null) {
				e.vat = vat;
			}
			return reply(true, e.id);
		}
		case "accountentry_delete": {
			Entry e = entry(user, new JSONObject(content).getString("ID"));
			e.deleted = true;
			return reply(true, e.id);
		}
		case "accountentry_list":
			return reply(true, listEntries(groupNamed(user, new JSONObject(content).optString("AccountGroupId"))));
		case "resource_create": {
			JSONObject c = new JSONObject(content);
			Entry e = entry(user, c.getString("AssignedTo"));
			String fileId = c.getString("Content");
			if (!files.containsKey(fileId)) {
				return reply(false, "no file " + fileId);
			}
			e.file = new JSONObject().put("FileName", fileId + ".jpg").put("MimeType", "image/jpeg")
					.put("StorageProvider", "stand-in").put("Metadata", files.get(fileId).length + " bytes");
			return reply(true, fileId);
		}
		default:
			return reply(false, "unknown message type " + type);
		}
	}

	private JSONArray listGroups(User user) throws JSONException {
		JSONArray list = new JSONArray();
		for (Group g : groups.values()) {
			if (g.template || user.name.equals(g.owner)) {
				String marker = g.template ? "#TEMPLATE" : g.id.equals(user.activeGroup) ? "#ACTIVE" : "";
				JSONArray properties = new JSONArray().put(new JSONObject().put("Name", "CURRENCY").put("Data",
						user.settings.getOrDefault("CURRENCY", "EUR")));
				list.put(new JSONObject().put("ID", g.id + marker).put("AccountGroupName", g.name)
						.put("Properties", properties));
			}
		}
		return list;
	}

	private JSONObject createGroup(User user, JSONObject c) throws JSONException {
		String id = c.getString("ID");
		Group g;
		if (id.contains("::")) {
			Group template = groups.get(id.substring(0, id.indexOf("::")));
			if (template == null || !template.template) {
				return reply(false, "no template " + id);
			}
			g = cloneGroup(template, c.getString("AccountGroupName"), user.name);
		} else {
			g = new Group();
			g.id = newId();
			g.name = c.getString("AccountGroupName");
			g.owner = user.name;
			JSONObject root = c.optJSONObject("RootAccount");
			if (root != null) {
				g.mappings.put(root.optString("ID"), ROOT);
			}
		}
		g.mappings.put(id, g.id);
		addGroup(user, g);
		return reply(true, g.id);
	}

	private JSONObject modifySettings(User user, JSONObject c) throws JSONException {
		JSONArray all = c.getJSONArray("AllSettings");
		String groupId = c.optString("AccountGroupId");
		for (int i = 0; i < all.length(); i++) {
			JSONObject setting = all.getJSONObject(i);
			if (!setting.has("key")) {
				continue;
			}
			if (setting.getString("key").equals("ACTIVE_ACCOUNTGROUP")) {
				if (setting.getString("value").equals("true")) {
					user.activeGroup = groupNamed(user, groupId).id;
				}
			} else {
				user.settings.put(setting.getString("key"), setting.getString("value"));
			}
		}
		return reply(true, groupId);
	}

	private JSONObject legacyMappings(User user, String clientGroupId) throws JSONException {
		JSONArray list = new JSONArray();
		for (Group g : groups.values()) {
			if (user.name.equals(g.owner) && g.mappings.containsKey(clientGroupId)) {
				for (Map.Entry<String, String> mapping : g.mappings.entrySet()) {
					list.put(new JSONObject().put("key", mapping.getKey()).put("value", mapping.getValue()));
				}
			}
		}
		return reply(true, list);
	}

	// ---------------------------------------------------------------- lookups

	private Group activeGroup(User user) {
		Group g = groups.get(user.activeGroup);
		if (g == null) {
			throw new IllegalStateException("no active account group");
		}
		return g;
	}

	private Group ownGroup(User user, String id) {
		for (Group g : groups.values()) {
			if (user.name.equals(g.owner) && (g.id.equals(id) || g.id.equals(g.mappings.get(id)))) {
				return g;
			}
		}
		throw new IllegalArgumentException("no account group " + id);
	}

	/** the group that a message names, or the active one when it names none */
	private Group groupNamed(User user, String id) {
		return id == null || id.length() == 0 ? activeGroup(user) : ownGroup(user, id);
	}

	/** an id given here, or the one given for what the client called by that id */
	private static String resolve(Group g, Map<String, ?> objects, String id) {
		if (objects.containsKey(id) || ROOT.equals(id)) {
			return id;
		}
		String mapped = g.mappings.get(id);
		if (mapped != null && (objects.containsKey(mapped) || ROOT.equals(mapped))) {
			return mapped;
		}
		throw new IllegalArgumentException("unknown id " + id);
	}

	private Group groupOfAccount(User user, String id) {
		for (Group g : groups.values()) {
			if (user.name.equals(g.owner) && (g.accounts.containsKey(id) || g.accounts.containsKey(g.mappings.get(id)))) {
				return g;
			}
		}
		return activeGroup(user);
	}

	private Entry entry(User user, String id) {
		for (Group g : groups.values()) {
			if (user.name.equals(g.owner)) {
				Entry e = g.entries.containsKey(id) ? g.entries.get(id) : g.entries.get(g.mappings.get(id));
				if (e != null) {
					return e;
				}
			}
		}
		throw new IllegalArgumentException("no entry " + id);
	}

	// ---------------------------------------------------------------- accounts

	private JSONArray listAccounts(Group g) throws JSONException {
		JSONArray list = new JSONArray();
		for (Account a : g.accounts.values()) {
			list.put(new JSONObject().put("ID", a.id).put("Name", a.name).put("ParentAccount", a.parent)
					.put("Type", g.types.get(a.type).name).put("Balance", a.balance)
					.put("Properties", new JSONArray()));
		}
		return list;
	}

	private JSONObject createAccount(User user, JSONObject c) throws JSONException {
		String clientId = c.getString("ID");
		Group g = clientId.startsWith("-1_") ? ownGroup(user, clientId.substring(3))
				: groupOfAccount(user, c.getString("ParentAccount"));
		String parent = resolve(g, g.accounts, c.getString("ParentAccount"));
		String type = c.optString("Type");
		if (g.types.containsKey(type) || g.types.containsKey(g.mappings.get(type))) {
			type = resolve(g, g.types, type);
		} else if (!ROOT.equals(parent)) {
			// an account that names no type known here takes its parent's
			type = g.accounts.get(parent).type;
		} else {
			return reply(false, "an account at the top needs a type");
		}
		Account a = addAccount(g, c.getString("Name"), type, parent, c.optDouble("Balance", 0));
		a.hidden = c.optBoolean("Hidden");
		a.disabled = c.optBoolean("Disabled");
		if (!clientId.startsWith("-1")) {
			g.mappings.put(clientId, a.id);
		}
		return reply(true, a.id);
	}

	private void deleteAccount(Group g, String id) {
		g.accounts.remove(id);
		for (Account child : new ArrayList<>(g.accounts.values())) {
			if (id.equals(child.parent)) {
				deleteAccount(g, child.id);
			}
		}
	}

	// ---------------------------------------------------------------- entries

	private static String vat(JSONObject c) throws JSONException {
		JSONArray properties = c.optJSONArray("Properties");
		for (int i = 0; properties != null && i < properties.length(); i++) {
			if ("VAT".equals(properties.getJSONObject(i).optString("Name"))) {
				return properties.getJSONObject(i).optString("Data");
			}
		}
		return null;
	}

	/**
	 * books the entry by the group's rules, as the app does: the direct rule, else the rule of the
	 * opposite direction read backwards, else the source goes down and the destination up
	 */
	private JSONObject createEntry(User user, JSONObject c) throws JSONException {
		Group g = groupOfAccount(user, c.getString("SourceAccountID"));
		Account source = g.accounts.get(resolve(g, g.accounts, c.getString("SourceAccountID")));
		Account destination = g.accounts.get(resolve(g, g.accounts, c.getString("DestinationAccountID")));
		boolean sourceIncrement = false;
		boolean destinationIncrement = true;
		Rule direct = null;
		Rule opposite = null;
		for (Rule r : g.rules.values()) {
			if (r.source.equals(source.type) && r.destination.equals(destination.type)) {
				direct = r;
			} else if (r.source.equals(destination.type) && r.destination.equals(source.type)) {
				opposite = r;
			}
		}
		if (direct != null) {
			sourceIncrement = direct.sourceIncrement;
			destinationIncrement = direct.destinationIncrement;
		} else if (opposite != null) {
			sourceIncrement = !opposite.destinationIncrement;
			destinationIncrement = !opposite.sourceIncrement;
		}
		Entry e = new Entry();
		e.id = newId();
		e.name = c.optString("Name");
		e.amount = c.getDouble("Amount");
		e.source = source.id;
		e.destination = destination.id;
		e.valueDate = c.getString("ValueDate");
		e.creationDate = c.optString("CreationDate", OffsetDateTime.now().toString());
		e.vat = vat(c);
		source.balance += sourceIncrement ? e.amount : -e.amount;
		destination.balance += destinationIncrement ? e.amount : -e.amount;
		g.entries.put(e.id, e);
		String clientId = c.optString("ID");
		if (!clientId.startsWith("-1")) {
			g.mappings.put(clientId, e.id);
		}
		return reply(true, e.id);
	}

	private static JSONObject date(String rfc3339) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		return new JSONObject().put("d", format.format(Date.from(OffsetDateTime.parse(rfc3339).toInstant())));
	}

	/** one row for each side of each entry that is not deleted, the source side first */
	private JSONArray listEntries(Group g) throws JSONException {
		JSONArray list = new JSONArray();
		for (Entry e : g.entries.values()) {
			if (e.deleted) {
				continue;
			}
			String[][] sides = { { e.source, e.destination, "1" }, { e.destination, e.source, "2" } };
			for (String[] side : sides) {
				Account account = g.accounts.get(side[0]);
				Account contra = g.accounts.get(side[1]);
				JSONObject row = new JSONObject().put("AccountEntryID", e.id).put("ID", e.id + "_" + side[2])
						.put("Name", e.name).put("Amount", e.amount).put("AccountID", side[0])
						.put("AccountName", account == null ? "" : account.name).put("ContraAccountID", side[1])
						.put("ContraAccountName", contra == null ? "" : contra.name).put("ValueDate", date(e.valueDate))
						.put("CreationDate", date(e.creationDate));
				if (e.file != null) {
					row.put("FileResource", e.file);
				}
				list.put(row);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- files

	/** takes the one file of a multipart upload and answers its id */
	private String uploadFile(String token, String contentType, byte[] body) throws JSONException {
		if (!sessions.containsKey(token) || contentType == null || !contentType.contains("boundary=")) {
			return reply(false, "upload refused").toString();
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("\r\n\r\n", text.indexOf(boundary));
		int end = text.lastIndexOf("\r\n" + boundary);
		if (headerEnd < 0 || end < headerEnd) {
			return reply(false, "no file in the upload").toString();
		}
		String id = "file" + newId();
		files.put(id, text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
		return reply(true, id).toString();
	}
}
