/*
 * Sends the account and session requests around login: registration, a credentials request, a
 * repeated registration email, login, a session-state lookup and deletion of the web account. Each
 * method builds a ClientMessage and an explicit URL under ServerCommunicator.ROOTURL with version
 * parameters appended. It sends these with a fresh ServerCommunicator and judges the result with
 * ServerCommunicator.succeeded. The methods that take a map write the reply under "content"
 * whether or not the call succeeded, so the caller can read the server's text in both cases.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.LoginCredentials;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.common.model.SessionInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	/**
	 * The user name and email go into both the JSON body and, URL-encoded, the query string; the
	 * password goes only into the JSON body.
	 */
	public final boolean register(String userName, String password,
			String email, HashMap<String, String> resultString) {
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		ClientMessage request = new ClientMessage();
		request.messageType = "register";
		JSONObject object = new JSONObject();
		try {
			object.put("username", userName);
			object.put("password", password);
			object.put("email", email);
		} catch (JSONException e) {
			// A put failure is only printed, and the request is still sent with whichever fields
			// were set.
			e.printStackTrace();
		}
		request.content = object.toString();
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("register.aspx?username=").append(encodeParam(userName))
				.append("&email=").append(encodeParam(email)), false).toString();
		ServerMessage response = serverCommunicator.send(request, url);
		resultString.put("content", response.content);
		return ServerCommunicator.succeeded(response);
	}

	public final boolean requestLogin(String unOrEmail, HashMap<String, String> resultString) {
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		ClientMessage request = new ClientMessage();
		request.messageType = "request_login";
		// Concatenating with "" turns a null argument into the text "null". encodeParam passes
		// null on, and it is appended as "null" in the URL as well.
		request.content = "" + unOrEmail;
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("requestcredentials.aspx?request=").append(encodeParam(unOrEmail)), false).toString();
		ServerMessage response = serverCommunicator.send(request, url);
		resultString.put("content", response.content);
		return ServerCommunicator.succeeded(response);
	}
	
	public final boolean sendRegistrationEmailAgain(String unOrEmail, HashMap<String, String> resultString) {
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		ClientMessage request = new ClientMessage();
		request.messageType = "request_registeremail";
		// This follows the same pattern as requestLogin; only the message type and the page name
		// differ.
		request.content = "" + unOrEmail;
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("requestregisteremail.aspx?request=").append(encodeParam(unOrEmail)), false).toString();
		ServerMessage response = serverCommunicator.send(request, url);
		resultString.put("content", response.content);
		return ServerCommunicator.succeeded(response);
	}

	public final boolean login(String userName, String password, HashMap<String, String> resultString) {
		boolean retVal = false;
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		LoginCredentials credentials = new LoginCredentials();
		credentials.UserName = userName;
		credentials.Password = password;
		// LocalDeviceName and DeviceId are fixed constants, so every login from this class
		// presents the same device identity.
		credentials.LocalDeviceName = "Browser";
		credentials.DeviceId = "1#xdjhzgv/6#+Vdxy23AyoPjkfvtz";
		ClientMessage request = new ClientMessage();
		request.messageType = "login";
		// The credentials object is serialized to JSON by JSONHelper and sent as the message
		// content, not in the URL.
		request.content = JSONHelper.getJsonObject(credentials).toString();
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("login.aspx?webDevice=12345"), false).toString();
		ServerMessage response = serverCommunicator.send(request, url);
		if (ServerCommunicator.succeeded(response)) {
			retVal = true;
		}
		// The reply content is stored before returning, so the caller can read the server's text
		// even when login fails.
		resultString.put("content", response.content);
		return retVal;
	}

	/**
	 * Login state of the current online connection
	 */

	public final SessionInfo getSessionInfo(String sessionToken) {
		// When the request fails or the JSON is bad, the caller gets this default-constructed
		// SessionInfo, never null.
		SessionInfo retVal = new SessionInfo();
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("getsessionstate.aspx?token=").append(sessionToken), false).toString();
		ClientMessage request = new ClientMessage();
		request.messageType = "sessionstate";
		request.content = "empty";
		ServerMessage response = serverCommunicator.send(request, url);
		if (ServerCommunicator.succeeded(response)) {
			JSONObject json;
			try {
				json = new JSONObject(response.content);
				// Missing fields read as false or "" through the opt getters instead of raising an
				// error.
				retVal.FirstLogin = json.optBoolean("FirstLogin");
				retVal.SessionState = json.optString("SessionState");
				retVal.ActiveAccountGroup = "" + json.optString("ActiveAccountGroup");
				retVal.UserIdentifier = json.optString("UserIdentifier");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	/**
	 * Only the success flag is returned; the reply content is discarded.
	 */
	public final boolean deleteWebAccount(String sessionToken) {
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		String url = ServerCommunicator.appendVersionParams(new StringBuilder().append(ServerCommunicator.ROOTURL)
				.append("deletewebaccount.aspx?token=").append(sessionToken), false).toString();
		ClientMessage request = new ClientMessage();
		request.messageType = "webaccount_delete";
		request.content = "empty";
		ServerMessage response = serverCommunicator.send(request, url);
		return ServerCommunicator.succeeded(response);
	}

	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
