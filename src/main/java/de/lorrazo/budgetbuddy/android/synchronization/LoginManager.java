/*
 * Logs this device in to and out of the sync server, using the username and password stored in
 * Config under SYNC_UN and SYNC_PW. login logs out first if a session is active, returns a local
 * error when credentials are missing, and otherwise calls validateLogin. When no device id is
 * stored and restore-by-name is off, validateLogin first registers a device and saves the returned
 * id as SYNC_DEVICE. A successful login reply carries a token and a new device hash; the token is
 * copied onto the shared ServerCommunicator and the hash replaces SYNC_DEVICE. logout sends the
 * token, then clears it on both objects.
 */
package de.lorrazo.budgetbuddy.android.synchronization;

import android.os.Build;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.BBResourceManager;
import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.LoginCredentials;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;

import java.util.StringTokenizer;

public class LoginManager {

	/**
	 * When true, validateLogin skips device creation and logs in through the restoreByName=true
	 * URL.
	 */
	private boolean restoreDeviceByName = false;
	/**
	 * A non-empty value is used as the device id in place of the stored SYNC_DEVICE setting.
	 */
	private String deviceHash = "";
	/**
	 * Empty while logged out; holds the first part of the last successful login reply and is
	 * mirrored into communicator.token.
	 */
	public String token = "";
	private boolean loggedIn = false;
	private ServerCommunicator communicator = null;
	

	
	public LoginManager(ServerCommunicator communicator){
		this.communicator = communicator;		
	}
	
	
	/**
	 * True only when both stored settings have a length above zero.
	 */
	public static boolean hasValidCredentials()
	{
		String un =Config.getInstance().getSetting("SYNC_UN");
		String pw =Config.getInstance().getSetting("SYNC_PW");
		if(un.length()==0 || pw.length()==0){
			
			return false;
		}
		return true;
	}
	/**
	 * Returns null with no request when not logged in, and null when send throws; in that case
	 * token and loggedIn keep their values, because they are reset only after send returns.
	 */
	public ServerMessage logout(){
		ServerMessage ret =  null;
		
		if(!loggedIn)
		{
			return ret;
		}
		try{
			ClientMessage clientMessage = new ClientMessage();
			clientMessage.messageType = "logout"; 
			clientMessage.content = this.token; 
			ret = communicator.send(clientMessage, 
										ServerCommunicator.appendVersionParams(new StringBuilder(ServerCommunicator.ROOTURL + "logout.aspx?token=").append(this.token),false).toString());			
			// Cleared after sending, so both the URL and the body still carry the old token.
			token = "";
			communicator.token = this.token;
			loggedIn = false;
		}
		catch(Exception ex)
		{
			ret = null;
		}
				
		return ret;
	}
	
	public ServerMessage login(){
		if(this.loggedIn){
			logout();
		}
		String un =Config.getInstance().getSetting("SYNC_UN");
		String pw =Config.getInstance().getSetting("SYNC_PW");
		ServerMessage ret;
		// Missing credentials produce a localerror message built on the device, so no request is
		// sent.
		if(!hasValidCredentials())
		{
			ret = new ServerMessage();
			ret.type = ServerCommunicator.ReturnTypes.localerror.toString();
			ret.content = BBResourceManager.getInstance().GetString("mes_error_synchronization_nologincredentials_t");
		}
		else{
			ret = validateLogin(un, pw);
		}
		
		return ret;
	}
	
	public ServerMessage validateLogin(String username,String password ){
		
		String deviceid = Config.getInstance().getSetting("SYNC_DEVICE");
		LoginCredentials lc = new LoginCredentials();
		
		if(deviceHash.length()>0)
		{
			deviceid = deviceHash;
		}
		lc.UserName = username; 
		lc.Password = password; 
		lc.DeviceId = deviceid;	
		lc.LocalDeviceName = Build.MODEL;
		ServerMessage message = null;
		if(restoreDeviceByName == false)
		{
			 // An empty device id means this device has no server record yet, so one is created
			 // first.
			 if( deviceid.length() == 0 ){
					//create device with devicename 
					//deviceId isnull 
					 ClientMessage cm = new ClientMessage();
					 cm.messageType = "device_create"; 
					 
					 String jsonCreatedevice = JSONHelper.getJsonObject(lc).toString();
					 cm.content = jsonCreatedevice;
					 message = communicator.send(cm, ServerCommunicator.appendVersionParams(new StringBuilder(ServerCommunicator.ROOTURL + "createdevice.aspx").append("?type=3"),false).toString());
					 		 
					 // If creation fails, the server's reply is returned and no login is
					 // attempted.
					 if(!ServerCommunicator.succeeded(message)){
						return message;
					 }					 					 					
					 deviceid = message.content;
					 Config.getInstance().saveSetting("SYNC_DEVICE", deviceid);
					 lc.DeviceId = deviceid;					
				}				
			 
			 // A successful creation that returned empty content would leave no device id to log
			 // in with.
			 if(deviceid.length() == 0){
				 throw new RuntimeException(); 
			 }
		}
				
		ClientMessage loginMessage = new ClientMessage();
		loginMessage.messageType = "login";		
		String jsonLogin = JSONHelper.getJsonObject(lc).toString();
		loginMessage.content = jsonLogin;
		if(restoreDeviceByName)
			message = communicator.send(loginMessage, ServerCommunicator.appendVersionParams(new StringBuilder(ServerCommunicator.ROOTURL + "login.aspx?restoreByName=true"),false).toString());
		else
			message = communicator.send(loginMessage, ServerCommunicator.appendVersionParams(new StringBuilder(ServerCommunicator.ROOTURL + "login.aspx"),true).toString());
	
		if(ServerCommunicator.succeeded(message )){
			
			loggedIn = true;
			// The reply content is split on ";": for example "abc;xyz" gives token "abc" and
			// device hash "xyz". A reply with no second part makes the second nextToken throw
			// NoSuchElementException.
			StringTokenizer st  = new StringTokenizer(message.content,";");
			this.token = st.nextToken();
			communicator.token = this.token;
			String newGeneratedDeviceHash = st.nextToken();
		
			Config.getInstance().saveSetting("SYNC_DEVICE",newGeneratedDeviceHash);
		}
				
		return message;
	
		
		
	}
}
