/*
 * Sends client messages to a synchronization server over HTTP and turns the replies into
 * ServerMessage objects. send converts the message to JSON with JSONHelper and wraps it in an
 * envelope with the instance token. It POSTs the envelope through httpExchange and parses the
 * reply with fromJSON. Once conversion is done, failures do not throw out of this path; they come
 * back as a ServerMessage whose type names the failure kind, which succeeded tests.
 * getHTTPResponse is a separate raw fetch that returns the body text or null.
 */
package de.lorrazo.budgetbuddy.common.communication;

import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;
import de.lorrazo.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator {
    private static final Log LOG = Log.getLogger(ServerCommunicator.class.getSimpleName());

    /**
     * Base address. ROOTURL below is computed from it once at class initialization, so assigning
     * URL later does not change ROOTURL.
     */
    public static String URL = "https://sync-server.example/";

    /**
     * Milliseconds; used as the connect timeout everywhere and also as the read timeout in
     * httpExchange.
     */
    public static final int TIMEOUT = 10000;


    public static final String ROOTURL = URL + "synchronization/";

    /**
     * Sent as the envelope's token field with every send; empty until a caller assigns it.
     */
    public String token = "";

    /**
     * The constant names double as type strings: localerror, ioerror and jsonerror are set by this
     * class, and success is the value succeeded compares against.
     */
    public enum ReturnTypes {
        success,
        failure,
        localerror,
        ioerror,
        jsonerror
    }

    /**
     * True only when the message is non-null and its type equals exactly "success". A null
     * message, a null type or any other string such as "ioerror" gives false.
     */
    public static final boolean succeeded(ServerMessage serverMessage) {
        boolean retVal = false;
        if (serverMessage != null) {
            if (serverMessage.type != null) {

                retVal = ReturnTypes.success.toString()
                        .equals(serverMessage.type);
            }
        }
        return retVal;
    }


    /**
     * Appends the fixed client parameters, starting with ? when they are the first query
     * parameters and with & otherwise. For example, base + "transfer.aspx" becomes base +
     * "transfer.aspx?os=android&v=1006&ostype=0". Returns the same builder.
     */
    public static StringBuilder appendVersionParams(StringBuilder urlBuilder, boolean firstParam) {
        if (firstParam) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }
        urlBuilder.append("os=android");
        urlBuilder.append("&v=").append("1006");
        urlBuilder.append("&ostype=").append("0");

        return urlBuilder;
    }

    /**
     * Posts to the default transfer endpoint built from ROOTURL plus the client parameters.
     */
    public ServerMessage send(ClientMessage clientMessage) {
        StringBuilder urlBuilder = new StringBuilder(ROOTURL + "transfer.aspx");
        appendVersionParams(urlBuilder, true);
        return send(clientMessage, urlBuilder.toString());
    }

    /**
     * The message is converted before the try block, so a null clientMessage throws to the caller;
     * after that, every exception is caught and logged. The body is {"token": token, "data":
     * message fields}, encoded as UTF-8. If anything fails before httpExchange returns, the
     * localerror message set here is returned.
     */
    public ServerMessage send(ClientMessage clientMessage, String targetURL) {
        JSONObject localSendingObject = new JSONObject();
        JSONObject clientMessageJSon = getJsonObject(clientMessage);
        ServerMessage serverMessage = new ServerMessage();
        serverMessage.type = ReturnTypes.localerror.toString();


        try {
            final Object localDataToSend = clientMessageJSon;
            localSendingObject.accumulate("token", token);
            localSendingObject.accumulate("data", localDataToSend);

            serverMessage = httpExchange(localSendingObject.toString().getBytes("UTF-8"), targetURL);
        } catch (Exception e) {
            LOG.throwing(e);

        }
        return serverMessage;
    }

    private JSONObject getJsonObject(Object dataObject) {
        return JSONHelper.getJsonObject(dataObject);
    }

    /**
     * Writes the bytes as a POST body and reads the whole reply, with TIMEOUT bounding both
     * connecting and reading.
     */
    private ServerMessage httpExchange(byte[] stream,
                                       String messageURL) {
        ServerMessage answer = new ServerMessage();
        // Preset so that an IOException before parsing leaves this object to be tagged as ioerror
        // below.
        answer.type = ReturnTypes.localerror.toString();
        answer.content = "";
        try {
            URL targetURL = new URL(messageURL);
            HttpURLConnection con = (HttpURLConnection) targetURL
                    .openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            con.getOutputStream().write(stream);
            con.getOutputStream().close();

            // HttpURLConnection throws IOException here for error statuses, so those replies end
            // as ioerror rather than being parsed.
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), "UTF-8"), 8192);
            StringBuffer sb = new StringBuffer();
            // Lines are joined without separators, so line breaks in the reply are dropped before
            // parsing.
            String line = rd.readLine();
            while (line != null) {
                sb.append(line);
                line = rd.readLine();
            }
            rd.close();
            String target = sb.toString();


            String json = target.toString();

            answer = fromJSON(json);

            if (con.getResponseCode() == 200) {
            }
        } catch (IOException e) {

            answer.type = ReturnTypes.ioerror.toString();
            answer.content = e.getMessage();
            LOG.throwing(e);
        }
        return answer;
    }

    /**
     * Missing type or content keys become empty strings, so a reply without a type fails
     * succeeded. Text that is not a JSON object yields jsonerror with a fixed user-facing message.
     */
    private ServerMessage fromJSON(String json) {
        ServerMessage answer = new ServerMessage();
        answer.type = ReturnTypes.localerror.toString();
        answer.content = "";

        try {
            JSONObject jsonObject = new JSONObject(json);
            answer.type = jsonObject.optString("type", "");
            answer.content = jsonObject.optString("content", "");
        } catch (JSONException e) {
            LOG.throwing(e);
            answer.type = ReturnTypes.jsonerror.toString();
            answer.content = "an error occurred while communicating with the synchronisation server. Please try again later.";
        }
        return answer;
    }

    /**
     * A null requestString sends a GET. Otherwise setDoOutput makes HttpURLConnection send the
     * UTF-8 body as a POST. Returns the reply lines joined without separators, or null on any
     * exception, including error statuses.
     */
    public String getHTTPResponse(String targetURL, String requestString) {
        try {
            URL url = new URL(targetURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT);
            byte[] stream = null;
            if (requestString == null) {
                con.setRequestMethod("GET");
            } else {
                con.setDoOutput(true);
                stream = requestString.getBytes("UTF-8");
                con.getOutputStream().write(stream);
                con.getOutputStream().close();
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), "UTF-8"), 8192);
            StringBuffer sb = new StringBuffer();
            String line = rd.readLine();
            while (line != null) {
                sb.append(line);
                line = rd.readLine();
            }
            rd.close();
            return sb.toString();
        } catch (Exception e) {
            LOG.throwing(e);
            return null;
        }
    }

    /**
     * Plain GET with no body.
     */
    public String getHTTPResponse(String targetURL) {
        return getHTTPResponse(targetURL, null);
    }
}
