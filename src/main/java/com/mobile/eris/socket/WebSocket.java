/*
 * Android service that owns one client socket connection, sends chat and control messages in a
 * tagged-text format wrapped in JSON, and routes received messages to WebRTC call signaling, live
 * broadcast screens, chat screens or in-app notification counters. Bound callers get the service
 * through SocketBinder and open the link with connect or connectWithDelay, which use connectTime
 * and connectTimeout to limit retries. Outgoing traffic goes sendMessage, then sendChatMessage,
 * then dispatchMessage, which writes to an open socket or hands the message to queueMessage to
 * reconnect and keep chat messages in the static messageQueue. handleMessage parses each raw
 * received string, and its type 200 branch resets the throttle timestamps that sendChatMessage
 * checks.
 */
package com.mobile.eris.socket;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LiveVideoEndActivity;
import com.mobile.eris.activity.MediaCallActivity;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastEventHandler;
import app.broadcast.ui.StreamTabsController;
import app.broadcast.ui.ViewersGridBuilder;
import app.chat.photo.AvatarBarUpdater;
import app.chat.photo.ChatPanel;
import app.chat.photo.DeliveredStatusUpdater;
import app.chat.photo.MessageTabsController;
import app.chat.photo.ReadStatusUpdater;
import app.config.AppSettings;
import app.image.LayoutUtils;
import app.media.CallScreen;
import app.media.CallSignaling;
import app.media.MediaProfileRequestTask;
import app.model.Account;
import app.model.ServerResult;
import app.model.User;
import app.network.ResponseHandler;
import app.notification.AppPromptDialogs;
import app.notification.NotificationHandler;
import app.notification.NotificationQueue;
import app.socket.ChatRefreshTask;
import app.socket.ChatReloadTask;
import app.socket.ChatUiPostTask;
import app.socket.MessageCountTask;
import app.socket.MessageDisplayTask;
import app.socket.SocketClient;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.DesCipher;
import app.support.SessionManager;
import app.support.StringUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Service that holds the live stream web socket connection, sends chat
 * messages and dispatches the messages that are received.
 */

public class WebSocket extends Service {

	/**
	 * The single active connection; it is null before the first connect and after disconnect, and
	 * isConnected and dispatchMessage read it to decide whether a send is possible.
	 */
	public WebSocketClient socketClient = null; 
	/**
	 * Throttle timestamps: sendChatMessage moves lastActivity on each chat send, and a type 200
	 * reply in handleMessage sets both to the same instant, so their difference drops back to
	 * zero.
	 */
	public long lastActivity = DateUtils.currentTimeMillis();
	public long lastSent = DateUtils.currentTimeMillis();
	/**
	 * Set to true by the first chat send in sendChatMessage; while true, a gap of throttleInterval
	 * milliseconds between lastSent and lastActivity makes chat sends go to queueMessage with a
	 * reconnect.
	 */
	public boolean throttling;
	public long throttleInterval = 20000; 
	/**
	 * queueMessage calls connect at most once per reconnectInterval; because lastReconnect starts
	 * at 0, the first call always passes the check.
	 */
	public long lastReconnect = 0;
	public long reconnectInterval = 300000; //5min 
	/**
	 * Static, so it is shared by every instance of the service; connect creates it, and
	 * queueMessage and forced dispatchMessage calls put serialized JSON strings into it.
	 */
	public static LinkedBlockingQueue<String> messageQueue;
	
	/**
	 * Created on the first signaling message in handleMessage and kept afterwards; it carries the
	 * call screen, the target user id and the media types for the ongoing call.
	 */
	public CallSignaling callSignaling;
	/**
	 * Returned for every bind so clients can call connect and the send methods on this same
	 * instance.
	 */
	public final IBinder binder = new SocketBinder();
	
	public class SocketBinder extends Binder {
		/**
		 * Gives bound clients direct access to the running service object.
		 */
		public WebSocket getService() {
			return WebSocket.this;
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Closes the socket so the connection does not outlive the service.
		disconnect();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not read.
		return START_STICKY;
	}
	
	/**
	 * Serialized on this service so two callers cannot build clients at the same time; no attempt
	 * is made while one started less than connectTimeout ago, while a client is open, or while
	 * settings or the cached user are missing.
	 */
	public final void connect(ResultCallback callback){
        synchronized (this) {
		try{	
			// Example with connectTimeout 15000: an attempt at t=0 blocks a call at t=10000, while
			// a call at t=15000 proceeds if the socket is still not open.
			if (connectTime == null 
					|| (DateUtils.currentTimeMillis() - connectTime) >= connectTimeout) {
				if (!isConnected()){
					if (messageQueue == null)
						messageQueue = new LinkedBlockingQueue<String>();
				
					if (AppState.instance.settings != null 
							&& AppState.instance.cache != null){ 
						// Drops any stale client first; disconnect also clears connectTime, which
						// is then set again on the next line before the URL is built, so a failure
						// further down still blocks retries for the timeout window.
						disconnect();
						connectTime = DateUtils.currentTimeMillis();
						
						// The label is replaced with the sessionId of a type 200 reply in
						// handleMessage, so later connections reuse the server-issued session; the
						// current time in milliseconds is the fallback.
						String sessionId = AppState.instance.label;
						
						if (sessionId == null)
							sessionId = String.valueOf(DateUtils.currentTimeMillis());
						
						// The path joins the device id, the cached user id and sex, fixed segments
						// and the session id.
						String roomUrl = AppState.instance.settings.deviceId + 
							"/liveStream/" + 
							AppState.instance.cache.userId + 
							"/" + 
							AppState.instance.cache.sex + 
							"/true/am/" + 
							sessionId;
						
						URI uri = new URI(roomUrl); 
					    // No extensions, a single protocol with an empty name, and the largest int
					    // as the frame size limit.
					    Draft_6455 draft = new Draft_6455(Collections.emptyList(),
					    	      Collections.singletonList(new Protocol("")), 
					    	      Integer.MAX_VALUE /* 2GB */);
					    
					    // The service and the callback are handed to the client; the rest of the
					    // arguments go to its constructor unchanged.
					    socketClient = new SocketClient(this, uri, draft, null, 10000, callback);
						// The library's connect is non-blocking, so isConnected can still be false
						// right after this call; the connectTime guard keeps repeated calls from
						// opening parallel clients meanwhile.
						socketClient.connect(); 
						onConnected(); 
					}
				}
			}
		}catch(Throwable exp){
			CrashReporter.instance.report(exp, true);
		}
        }
	}
	
	// Hook invoked whenever the connection is opened or closed
	public final void onConnected(){
	}

	/**
	 * Does nothing when no client exists; otherwise closes it and clears connectTime so the next
	 * connect is not held back by the timeout window.
	 */
	public void disconnect(){
		try{	
			if (socketClient != null){
				socketClient.close();
				socketClient = null;
				connectTime = null;
				onConnected();
			}
		}catch(Exception exp){
			CrashReporter.instance.report(exp, true);
		}
	}

	/**
	 * With reconnect true, notifications in settings are switched off and the socket is dropped;
	 * then a reconnect is tried once reconnectInterval has passed, and only messageType 0 is
	 * stored for a later send while other types are discarded.
	 */
	public final void queueMessage(JSONObject obj, boolean reconnect, int messageType){
		try{
			if (reconnect){
				AppState.instance.settings.notifications = Boolean.FALSE;
				disconnect();
			}
			
			// Example: lastReconnect 0 passes at once; after a reconnect at t, calls before
			// t+300000 skip connect, and connect still applies its own guards.
			if ((DateUtils.currentTimeMillis() - lastReconnect) > reconnectInterval){
				lastReconnect = DateUtils.currentTimeMillis();
				connect(null); 
			}
			
			//only chat messages are kept for a later send
			if (messageType == 0){ 
				// LinkedBlockingQueue is unbounded here, so put adds the string without waiting.
				messageQueue.put(obj.toString());  
			}
		}catch(Exception exp){
			CrashReporter.instance.report(exp, true);
		}
	}
	
	/**
	 * Shows a server text chosen by key: "0" as a toast on the current activity, "1" as an info
	 * dialog; any other key or an empty message shows nothing.
	 */
	public final void showServerMessage(final String message, String key){
		try{
			if (StringUtils.isEmpty(message))
				return;
			
			if ("0".equals(key)){
			    ActivityStack.instance.getCurrentActivity().showToast(message); 
			}else if ("1".equals(key)){
				AppPromptDialogs.instance.showInfoDialog(message);
			}
		}catch(Exception exp){
			CrashReporter.instance.report(exp, true);
		}
	}

	/**
	 * Counts in-app notifications per sender and category under the app manager lock; a missing
	 * preference store or setting allows recording, and only the exact string "false" turns it
	 * off.
	 */
	public final void recordNotification(Long userId, String profileToken, int messageType){
		synchronized (SessionManager.getInstance().activity.appManager.lock){
		try{
		String allowNotifications = null;
		SharedPreferences storedSetting = SessionManager.getInstance().activity.appManager.preferences.prefs;
		allowNotifications = storedSetting != null ? 
	            		storedSetting.getString("NOTIFY_INSIDE_ALERTS", null): null;
		
		if (!"false".equals(allowNotifications)){ 
            String type = null;
			
			// Codes 47, 41, 0 and 100 share the message category; any code not listed leaves type
			// null and nothing is recorded.
			switch (messageType){
			     case 47 : 
			     case 41 : 
			     case 0 : 
			     case 100 : type = "TYPE_MESSAGE";
			          break;
			     
			     case 42 : type = "TYPE_MEETING";
			          break;
			          
			     case 44 : type = "TYPE_GIFT";
			          break;
			          
			     case 46 : type = "TYPE_INTEREST";
                      break;    
			     
			     case 48 : type = "TYPE_COMMENT";
                      break;    
                      
			     case 52 : type = "TYPE_PHOTO_LIKE";
                      break;  
                      
			     case 50 : type = "TYPE_VISITOR";
                      break;  
			}
			
			if (type != null){
				
				Map<String, String> notification = null;
		        // Entries are keyed "userId|category" and hold "token|count"; example: a first
		        // message from user 7 stores "tok|1" under "7|TYPE_MESSAGE", and the next one
		        // turns it into "tok|2".
		        String key = userId + "|" + type;
		        
		        // Finds the first map in the shared queue that already has this key; each new
		        // sender and category pair gets its own single-entry map.
		        for (Map<String, String> record: NotificationQueue.queue){
		        	String name = record.get(key);
		        	
		        	if (name != null){
		        		notification = record;
		        		break;
		        	}
		        }
		        
		        if (notification == null){
		        	HashMap<String, String> newNotification = new HashMap<String, String>();
		        	
					newNotification.put(key, profileToken  + "|1");
					NotificationQueue.queue.add(newNotification);
		        }else{
		        	String name = notification.get(key);
		        	// split takes a regular expression, so the pipe is escaped; parts[0] keeps the
		        	// first stored token and parts[1] is the count being raised.
		        	String[] parts = name.split("\\|");  
		        	String newValue = parts[0] + "|" +  (Integer.parseInt(parts[1]) + 1);
		        	notification.put(key, newValue);
		        }
			}
		}
		}catch(Throwable t){
			CrashReporter.instance.report(t, true);
		}
		}
	}

	/**
	 * True only with a client object whose connection the library reports as open.
	 */
	public boolean isConnected(){
		return (socketClient != null && socketClient.isOpen()); 
	}
	
	/**
	  * Parses a received socket message and dispatches the WebRTC signaling, broadcast and chat events
	  */
	public void handleMessage(String value) throws JSONException{
		// Turns the &apos; escape applied by sendChatMessage back into single quotes before
		// parsing; a null or empty value goes to the JSONObject constructor unchanged, and its
		// JSONException reaches the caller.
		if (!StringUtils.isEmpty(value))
			value = value.replaceAll("&apos;", "'");

		// Every message needs an mtype field, since getString throws when it is missing.
		JSONObject obj = new JSONObject(value);
		
		//WebRTC signaling server
		if ("createAnswer".equals(obj.getString("mtype")) || 
			"createOffer".equals(obj.getString("mtype")) || 
			"onicecandidate".equals(obj.getString("mtype")) || 
			"mediaCall".equals(obj.getString("mtype"))){
				 
			// The first signaling message creates the signaling object with a null argument; later
			// messages reuse it.
			if (callSignaling == null)
				callSignaling = new CallSignaling(null); 
			
			if ("createAnswer".equals(obj.getString("mtype")) || 
				"createOffer".equals(obj.getString("mtype")) || 
				"onicecandidate".equals(obj.getString("mtype"))){
			      // A candidate is dropped when there is no call screen or peer connection; while
			      // pendingCandidates exists it collects candidates, otherwise they go straight to
			      // the peer connection, all under the call screen lock.
			      if (!obj.isNull("candidate")) {
			         JSONObject json = obj.getJSONObject("candidate");	
			         
			         IceCandidate candidate = new IceCandidate(
			        		                (String)json.get("sdpMid"),
			                                json.getInt("sdpMLineIndex"),
			                                (String)json.get("candidate"));
			         
			              if (callSignaling.callScreen != null){
			            	      synchronized (callSignaling.callScreen){
			            	    	  try{
				            	    	  if (callSignaling.callScreen.peerConnection != null){
						                      if (callSignaling.callScreen.pendingCandidates != null) {
						                    	  Log.e("webrtc_client", "add candidate to queue!");
						                          callSignaling.callScreen.pendingCandidates.add(candidate);
						                      }else{
							        	          Log.e("webrtc_client", "addIceCandidate:" + candidate);
						                    	  callSignaling.callScreen.peerConnection.addIceCandidate(candidate);
						                      }
				            	    	  }
			            	    	  }catch(Exception exp) {
			            	    		  CrashReporter.instance.report(exp, false);
			            	    	  }
			            	      }
			              }
			      }else if (!obj.isNull("answerSDP") || !obj.isNull("offerSDP")){ 
			      // The answer SDP wins when both are present; the type text is upper-cased
			      // because fromCanonicalForm expects that form.
			      JSONObject json = obj.getJSONObject(!obj.isNull("answerSDP") ? "answerSDP" : "offerSDP");
			         
			      SessionDescription sdp = new SessionDescription(
			           SessionDescription.Type.fromCanonicalForm(json.getString("type").toUpperCase()), 
			           (String)json.get("sdp"));
			      
			      if (callSignaling.callScreen != null){
			    	      synchronized (callSignaling.callScreen){
			    	    	  try{
			    	    		 if (callSignaling.callScreen.peerConnection != null){
					        	     // The SDP text is rewritten by preferCodec before it becomes
					        	     // the remote description.
					        	     String sdpDescription = CallScreen.preferCodec(sdp.description);
					                 Log.e("webrtc_client", "Set remote SDP.[" + sdpDescription + "]");   
					                 SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
					                 callSignaling.callScreen.peerConnection.setRemoteDescription(callSignaling.callScreen.sdpObserver, sdpRemote);
			    	    		 }
					        }catch(Exception exp){
								CrashReporter.instance.report(exp, true);
							}
			    	      }
			    	      
			    	      // While the call screen is not marked media-ready, receiving an SDP also
			    	      // makes the peer connection create an answer, under the same lock and
			    	      // with the screen's observer and constraints.
			    	      if (!callSignaling.callScreen.mediaReady){
			    	    	  synchronized(callSignaling.callScreen){
			    	    		  try{
			    	    			  PeerConnection peerConnection = callSignaling.callScreen.peerConnection;
			    	    			  if (peerConnection != null){
			    	    				  peerConnection.createAnswer(callSignaling.callScreen.sdpObserver, callSignaling.callScreen.sdpConstraints);
			    	    			  }
			    	    		  }catch(Exception exp){
			    	    			  CrashReporter.instance.report(exp, true);
			    	    		  }
			    	    	  }
			    	      }
			      }
			      }
			}else if ("mediaCall".equals(obj.getString("mtype"))){ 
		    	 // buildMediaTypes runs before the status branches because the CRA and CRV branch
		    	 // reads the "video" entry it fills.
		    	 String status = obj.getString("callStatus"); 
		    	 
		    	 callSignaling.targetUserId = obj.getLong("sourceUserId");  
		    	 callSignaling.buildMediaTypes(status); 
		    	 
		         // With a call screen open it is resumed if paused (CRV when video is set, else
		         // CRA), then marked media-ready and started; with none, the profile request task
		         // is posted to the UI thread.
		         if ("CRA".equals(status) || "CRV".equals(status)){
		           MediaCallActivity activity = (MediaCallActivity) ActivityStack.instance.findLatestOf(MediaCallActivity.class);
			       
		           if (activity != null){
		        	   if (activity.isPaused()){
			        	   SessionManager.getInstance().startMediaCall(null, 
			        			   callSignaling.mediaTypes.get("video").booleanValue() ? "CRV" : "CRA", false);
		        	   }
			           
			           if (callSignaling.callScreen != null){ 
			        	    callSignaling.callScreen.mediaReady = true;
			                callSignaling.callScreen.start();
			           }
		           }else{
		        	   SessionManager.getInstance().activity.runOnUiThread(new MediaProfileRequestTask(callSignaling, callSignaling));
		           }
		         }else if ("CAA".equals(status) || "CAV".equals(status) || "CRS".equals(status)){
		     	   // Statuses CAA, CAV and CRS all end the call through hangUp.
		     	   callSignaling.hangUp();
		         }else if ("CAE".equals(status)){
		     	 //disconnect stream
		     	 if (callSignaling.webRtcClient != null && callSignaling.webRtcClient.activity != null){
			         // Only acts when a client and its activity exist; the toast appears only when
			         // initiated is false, and the call is ended either way.
			         callSignaling.callActive = false;
		     	 
		     	     if (!callSignaling.initiated){
		                 callSignaling.webRtcClient.activity.showToast(StringUtils.getString(R.string.broadcast_private_rejected)); 
			         }

			         callSignaling.webRtcClient.activity.endCall();
		     	 }
		         }
			}
			
			// Signaling messages stop here and never reach the chat parsing below.
			return;
		}
		
		// chatMsg is the tagged text that sendChatMessage builds; each field is the text between a
		// tag pair such as <fp> and </fp>.
		String chatMsg = obj.getString("chatMsg");
		String fromId = LayoutUtils.extractBetweenMarkers(chatMsg, "<fp>");
		String toId = LayoutUtils.extractBetweenMarkers(chatMsg, "<tp>");
		
		//ignore messages without a valid sender or receiver
	 	if ("-1".equals(fromId) || "-1".equals(toId)){
			// A "-1" sender or receiver ends handling before any number parsing.
			return;
	 	}
		
		String profileToken = LayoutUtils.extractBetweenMarkers(chatMsg, "<name>"); 
		String message = LayoutUtils.extractBetweenMarkers(chatMsg, "<msg>");
		String gender = LayoutUtils.extractBetweenMarkers(chatMsg, "<sex>"); 
		String status = LayoutUtils.extractBetweenMarkers(chatMsg, "<st>");
		String temp = LayoutUtils.extractBetweenMarkers(chatMsg, "<id>"); 
		
		// <pt>, <id>, <fp> and <tp> must hold numbers; a NumberFormatException here is not caught
		// and leaves handleMessage.
		int msgType = Integer.parseInt(LayoutUtils.extractBetweenMarkers(chatMsg, "<pt>"));  
		
		Long messageId = Long.parseLong(temp); 
		Long profilePublicId = Long.parseLong(fromId);
		Long prwoProfileId = Long.parseLong(toId);
		
		//system messages are only handled for these types
		if ("SystemMessage".equals(message) && msgType != 31 && msgType != 101){
			return;
		}
		  
		// isSelected becomes true when the open chat screen shows this conversation;
		// skipNotification starts true and the branches below clear it when a notification may
		// still be recorded.
		boolean isSelected = false;  
		boolean skipNotification = true;
		 
		BaseActivity activity = ActivityStack.instance.getCurrentActivity(); 
		
		if (activity != null 
		       && activity.getClass().getName().equals(ChatActivity.class.getName())){
			 
			if (((ChatActivity) activity).isGroupChat()){ 
				Long roomId = null;
				
				// In a group chat the room id comes from <grpId>; messages sent by the current
				// user stay unselected unless their type is 104, and others are selected when the
				// open group's startId equals that room id.
				if (chatMsg != null && !StringUtils.isEmpty(temp = LayoutUtils.extractBetweenMarkers(chatMsg, "<grpId>"))){
					roomId = Long.parseLong(temp);
				}
				
				if ((AppState.instance.cache.userId.equals(profilePublicId)) 
						&& msgType != 104){  
				}else{ 
					if (((ChatActivity) activity).group.startId.equals(roomId)){
						isSelected = true;   
					}
				} 
			}else{
					// In a one-to-one chat the message is selected when the open profile's userId
					// equals the sender id.
					if (((ChatActivity) activity).profile != null){
				       if (((ChatActivity) activity).profile.userId != null 
				    		   && ((ChatActivity) activity).profile.userId.equals(profilePublicId)){
					       isSelected = true;
				       } 
					}
			}
		}
		 
		boolean background = false;
		
		// The app counts as in the background when no activity is current or the current one is
		// paused.
		if (ActivityStack.instance.getCurrentActivity() == null 
				|| ActivityStack.instance.getCurrentActivity().isPaused()){
			background = true; 
		}
		
		//Broadcast command type
		if (msgType == 400){ 
		try{	
			// Broadcast commands need both <bsid> (a room id) and <st>, which is parsed as the
			// command sub-type; the latest broadcast screen and the room it shows are looked up
			// first.
			String bsidValue = LayoutUtils.extractBetweenMarkers(chatMsg, "<bsid>"); 
			if (!StringUtils.isEmpty(bsidValue) && !StringUtils.isEmpty(status)){
				Long bsid = Long.parseLong(bsidValue);
				int mtype = Integer.parseInt(status);
				LiveVideoBroadcastActivity liveActivity = null; 
				Long currentRoomId = null;
				
				liveActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
				
				if (liveActivity != null){
					 if (liveActivity.screen != null && liveActivity.screen.currentUser != null){
					     currentRoomId = liveActivity.screen.currentUser.roomId;  
					  }
 				}
				
				// With no broadcast screen, sub-types 413, 415 and 416 go to the stream list
				// fragment's room handler, if that fragment and handler exist.
				if ((liveActivity == null) 
						&& (mtype == 413 || mtype == 415 || mtype == 416)){
					if (StreamTabsController.instance.streamFragment != null 
							&& StreamTabsController.instance.streamFragment.roomEventHandler != null){
						StreamTabsController.instance.streamFragment.roomEventHandler.dispatchToUi(chatMsg, messageId, profilePublicId, prwoProfileId, 
								profileToken, message, gender, status); 
					}
				}else if (liveActivity == null && (mtype == 424 || mtype == 427)){
					// With no broadcast screen, sub-types 424 and 427 raise a system notification;
					// only 427 puts the message text into it.
					String globalMessage = null;
					
					if (mtype == 424)
					    globalMessage = StringUtils.getString(R.string.broadcast_notification_app_streaming,
					    	StringUtils.getString(com.tapjoy.sdk.R.string.app_name));
			        else if (mtype == 427)
			        	globalMessage = StringUtils.getString(R.string.broadcast_notification_group_streaming, message);
					
					NotificationHandler.instance.sendNotificationBroadcast(null, "TYPE_BRODCASTING", profileToken, profilePublicId, globalMessage);
				}else if (liveActivity != null){
					// With a broadcast screen open, a command is passed on only for the room being
					// shown, or for sub-types 409, 417 and 440 whose room id is the current user's
					// id.
					boolean sameRoom = false, ownRequest = false;
					
					if (liveActivity.screen != null 
						&& liveActivity.screen.currentUser != null
						&& bsid.equals(liveActivity.screen.currentUser.roomId)){
						sameRoom = true;  
					}
					
					if (mtype == 409 || mtype == 417 || mtype == 440){	   
						if (bsid.equals(AppState.instance.cache.userId))
						    ownRequest = true;
					} 
					
					if (sameRoom || ownRequest){ 
						if (liveActivity.screen != null){
						    liveActivity.screen.apiClient.dispatchToUi(chatMsg, messageId, profilePublicId, prwoProfileId, 
								profileToken, message, gender, status); 
						}
					}
				}	
				
				// validatedActivity is true when the current screen shows room bsid or, failing
				// that, when a broadcast screen finished at most 5000 ms ago; example: finished at
				// t=100000, a message at t=104000 passes and one at t=106000 does not.
				Activity currentActivity = ActivityStack.instance.getCurrentActivity(); 
				boolean validatedActivity = false;
				
				//live broadcast messages
				if (currentActivity instanceof LiveVideoBroadcastActivity && bsid != null){
					if (((LiveVideoBroadcastActivity) currentActivity).screen != null
						   && ((LiveVideoBroadcastActivity) currentActivity).screen.currentUser != null
						   && bsid.equals(((LiveVideoBroadcastActivity) currentActivity).screen.currentUser.roomId)){
						validatedActivity = true;
					}
				}else if (LiveVideoBroadcastActivity.lastFinishTime != null && 
						(DateUtils.currentTimeMillis() - LiveVideoBroadcastActivity.lastFinishTime) <= 5000){
					validatedActivity = true;
				}
				
				//show the summary screen when the own broadcast ended
				if (validatedActivity && mtype == 402 && bsid.equals(profilePublicId) && chatMsg != null){
					 // For sub-type 402 on the user's own room, a positive <bvc> value opens the
					 // end screen with the whole tagged text and the message.
					 String data = LayoutUtils.extractBetweenMarkers(chatMsg, "<bvc>"); 
					 if (!StringUtils.isEmpty(data) && Integer.parseInt(data) > 0){ 
		                   Intent intent = new Intent(currentActivity.getApplicationContext(), LiveVideoEndActivity.class);
		                   intent.putExtra("DATA", chatMsg);
		                   intent.putExtra("MSG", message);
		                   currentActivity.startActivity(intent);  
					 }
				}
				
				// Sub-type 401 for a room other than the one shown, or with no room shown, is
				// forwarded as event 402 through a handler created on first use.
				if ((currentRoomId == null || !currentRoomId.equals(bsid)) && mtype == 401){  
		        	if (callNotifier == null)
		        		callNotifier = new BroadcastEventHandler(); 
		        	
		        	callNotifier.dispatchEvent(bsid, "", 402);
				}
			}
		}catch(Exception exp){
			CrashReporter.instance.report(exp, true);
		}
			
		}else if (msgType == 750){ 
		    // The <st> value selects how showServerMessage displays the text.
		    showServerMessage(message, status);
		}else{
			// Codes other than 0, 1 and 100 are control messages; after any of them
			// skipNotification is cleared.
			if (msgType != 0 && msgType != 1 && msgType != 100){
				if (msgType == 200){ 
					try{	
						// A type 200 message is a server reply; setting both throttle timestamps
						// to now makes their difference zero, so chat sends stop being queued by
						// the throttle.
						lastActivity = lastSent = DateUtils.currentTimeMillis();

						JSONObject json = new JSONObject(message);
						ServerResult serverResult = new ServerResult(); 
						
						// The message text is JSON; with externalData the reply counts as a
						// success and the user state is not read.
						if (!json.isNull("externalData")){
							serverResult.success = true;
						}else{
						    ApiMapper.updateCurrentUser(json.getJSONObject("state"));
							
							serverResult.success = json.getBoolean("successful");
							
							if (!json.isNull("msg")){
							    serverResult.message = json.getString("msg");
							}
									
							if (!json.isNull("msgId")){
							    serverResult.code = json.getInt("msgId");
							}	
							
							// The session id is kept as the label that connect puts into the next
							// connection URL.
							if (!json.isNull("sessionId")){
							    AppState.instance.label = json.getString("sessionId");
							}
						}
						
						serverResult.response = json;
						ResponseHandler.instance.handleServerResponse(SessionManager.getInstance().activity, serverResult, 27);
						
						// A failed reply removes the chat bubble whose id matches this message's
						// <id> from an open chat panel.
						if (!serverResult.success){
							BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
							
							if (currentActivity instanceof ChatActivity){
								ChatPanel chatPanel = ((ChatActivity) currentActivity).loader;
							    
								if (chatPanel != null){
						            chatPanel.removeMessage(messageId);
								}
							}
						}
					}catch(Throwable exp){
						CrashReporter.instance.report(exp, true);
					}
				}else if (msgType == 32){
					// Delivery status is updated only when this conversation is open.
					if (isSelected){
						ChatPanel chatPanel = ((ChatActivity) ActivityStack.instance.getCurrentActivity()).loader;
						if (chatPanel != null){
							chatPanel.activity.runOnUiThread(new DeliveredStatusUpdater(chatPanel, message));
						}
					}
				}else if (msgType == 30){
					// An open conversation is refreshed at once and again after 10000 ms;
					// otherwise the message tabs get a post for the sender with no text.
					if (isSelected){
						ChatActivity chatActivity = (ChatActivity) ActivityStack.instance.getCurrentActivity();
						chatActivity.runOnUiThread(new ChatRefreshTask(this, chatActivity, profileToken));
						new Handler(Looper.getMainLooper()).postDelayed(
								new ChatUiPostTask(this, chatActivity, profileToken), 10000);
					}else{
						MessageTabsController.INSTANCE.postMessage(profilePublicId, null);
					}
				}else if (msgType == 31){
					// Read status is updated only when this conversation is open.
					if (isSelected){
						ChatPanel chatPanel = ((ChatActivity) ActivityStack.instance.getCurrentActivity()).loader;
						if (chatPanel != null){
							chatPanel.activity.runOnUiThread(new ReadStatusUpdater(chatPanel));
						}
					}
				}else if (msgType == 101){
					// Runs request task 74 for the open panel's profile id.
					if (isSelected){
						ChatPanel chatPanel = ((ChatActivity) ActivityStack.instance.getCurrentActivity()).loader;
						if (chatPanel != null){
							SessionManager.getInstance().activity.appManager.requestHelper.executeTask(chatPanel, 74, true, 
									String.valueOf(chatPanel.profileId));
						}
					}
				}else if (msgType == 104){
					// Group participants are parsed from the whole tagged text before the avatar
					// bar is redrawn on the UI thread.
					if (isSelected){
						ChatActivity chatActivity = (ChatActivity) ActivityStack.instance.getCurrentActivity();
						if (chatActivity.isGroupChat() && chatActivity.isGroupChat()){
							ChatPanel chatPanel = chatActivity.loader;
							try{
								chatPanel.participants = ViewersGridBuilder.instance.parseViewers(chatMsg);
								chatPanel.activity.runOnUiThread(new AvatarBarUpdater(chatPanel));
							}catch(Exception exp){
								CrashReporter.instance.report(exp, true);
							}
						}
					}
				}else if (msgType == 61){ 
					// The message text is passed on to the account update screen.
					UpdateUserFragment.getInstance().loadUserAccountAfterPuchaseByOtherProfile(message);
				}
				
				skipNotification = false;
			}else{
				// Codes 0, 1 and 100 carry chat content; for an open conversation the message is
				// shown at once and answered with a read receipt while in the foreground.
				if (isSelected){ 
				    activity = ActivityStack.instance.getCurrentActivity();   
				  
				    if (!(activity instanceof ChatActivity)){
				    	return;
				    }
				    
				    // Account is the display model of a bubble: the message id fills both
				    // accountId and lastLogin, avatarUrl holds the <st> value and displayName the
				    // sanitized text.
				    ChatActivity chatActivity = (ChatActivity) activity;
				    Account account = new Account();
				    account.accountId = messageId;
				    account.read = false;
				    account.lastLogin = messageId;
				    account.userId = profilePublicId;
				    account.profileId = prwoProfileId;
				    account.avatarUrl = status;
				    account.bio = "P";
				    
				    User sender = new User();
				    sender.sex = gender;
				    sender.userId = profilePublicId;
				    sender.token = profileToken;
				    
				    // In group chats the sender's age, city and country code come from the <info>
				    // fields that sendChatMessage adds for group tags.
				    if (chatActivity.isGroupChat()){
				    	String age = LayoutUtils.extractBetweenMarkers(chatMsg, "<bage>");
				    	if (!StringUtils.isEmpty(age)){
				    		sender.age = Integer.parseInt(age);
				    	}
				    	
				    	String city = LayoutUtils.extractBetweenMarkers(chatMsg, "<bcity>");
				    	if (!StringUtils.isEmpty(city)){
				    		sender.city = city;
				    	}
				    	
				    	String cityCode = LayoutUtils.extractBetweenMarkers(chatMsg, "<bccode>");
				    	if (!StringUtils.isEmpty(cityCode)){
				    		sender.countryCode = cityCode;
				    	}
				    }
				    
				    account.user = sender;
				    account.displayName = StringUtils.sanitize(message);
				    account.createdAt = DateUtils.now();
				    
				    // Mirrors sendChatMessage, which writes a diamond attribute into the image tag
				    // when <st> is "G"; that value is stored in email.
				    if ("G".equals(status) && message != null && message.contains("<img")){
				    	String diamonds = StringUtils.getParam(message, "diamond");
				    	if (StringUtils.isNotEmpty(diamonds)){
				    		account.email = diamonds;
				    	}
				    }
				    
				    // The display task is posted before the reload task, so both run on the UI
				    // thread in that order.
				    chatActivity.runOnUiThread(new MessageDisplayTask(this, chatActivity, account));
				    chatActivity.runOnUiThread(new ChatReloadTask(this, chatActivity, profileToken));
				        
				    // The read receipt is type 31 with body "R" and reuses the received message
				    // id.
				    if (!background){ 
				    	sendChatMessage(profilePublicId, "R", null, chatActivity.getGroupKey(), 
				    			messageId, null, 31);
				    }
				    
				    skipNotification = false;
				}else if (msgType == 0){
		        	// In the foreground the notification is recorded here and skipNotification
		        	// stays true, so the check at the end does not record it again; in the
		        	// background it is cleared instead.
		        	if (!background)
		        	     recordNotification(profilePublicId, profileToken, msgType);
		        	else
		        		 skipNotification = false;
		        	
		        	MessageTabsController.INSTANCE.postMessage(profilePublicId, StringUtils.sanitize(message));
				}else{
					skipNotification = false;
				}
				
				// The current activity is read again because the branches above may run after it
				// has changed.
				activity = ActivityStack.instance.getCurrentActivity();
				
				if (activity != null){	
				      activity.runOnUiThread(new MessageCountTask(this, 
				    		  profileToken, profilePublicId, message, isSelected, background));
				}
			}
			
			// Only types 41 to 52 and 100 are recorded here, and only when not shown in an open
			// chat, in the foreground, with skipNotification cleared; codes without a category in
			// recordNotification are ignored there.
			if ((msgType >= 41 && msgType <= 52 || msgType == 100) 
					&& !isSelected && !background && !skipNotification){
				recordNotification(profilePublicId, profileToken, msgType);
			}
		}
	}  

	/**
	 * Set when a connection attempt starts and cleared by disconnect; connect skips new attempts
	 * until connectTimeout milliseconds after it.
	 */
	public Long connectTime = null;
	public long connectTimeout = 15000; //15sec
	
	/**
	 * Does nothing when already connected; with delay, the connection state is checked again on
	 * the main thread 10000 ms later before connect runs, and connect still applies its own
	 * guards.
	 */
	public void connectWithDelay(boolean delay, final ResultCallback callback){
		if (isConnected())
			return;
		
		if (delay){
			 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
               @Override
               public void run() {
                   if (!isConnected())
					    connect(callback);
               }
            }, 10000);
		}else{
			connect(callback);
		}
	}
	
	/**
	 * Uses the current time as message id and sends no profile level, chat tag or counter.
	 */
	public Long sendMessage(Long userId, String body, Integer messageType){
		return sendChatMessage(userId, body, null, null, DateUtils.currentTimeMillis(), null, messageType);
	}
	
	/**
	 * Created on first use by the broadcast branch of handleMessage for sub-type 401.
	 */
	public BroadcastEventHandler callNotifier = null;
	
	/**
	 * Returns the message id, the given one or the current time, even when building or sending
	 * fails, because every Throwable is caught and reported.
	 */
	public Long sendChatMessage(Long userId, String body, String profileLevel, 
				String chatTag,	Long messageId, Integer counter, Integer messageType){
		if (messageId == null){
			messageId = DateUtils.currentTimeMillis();
		}
		
		try{
			User userSelf = AppState.instance.cache;
			String currentToken = userSelf.token;
			
			// For type 400 from a user with gender "L" and profile level 417 or 432, the name
			// field carries "Admin" instead of the user's token.
			if (400 == messageType
					&& "L".equals(userSelf.gender)
					   && (String.valueOf(417).equals(profileLevel)
					 || String.valueOf(432).equals(profileLevel))){
				currentToken = "Admin";
			}
			
			// With level "G" and an image tag, the first <img gets a diamond attribute holding
			// chatTag, which the receiving side reads back when <st> is "G".
			if ("G".equals(profileLevel) && body != null && body.contains("<img"))
				body = body.replaceFirst("<img ", "<img diamond=\"" + chatTag + "\"  ");
			
			// Field order matches what handleMessage extracts; null values become the text "null"
			// through string concatenation.
			String outgoingGroupMessage = "<id>" + messageId + "</id>"+ 
				    "<fp>" + userSelf.userId + "</fp>"+
				     "<sex>" + userSelf.sex + "</sex>"+
			   		 "<tp>" + userId + "</tp>"+ 
				     "<name>"+ currentToken + "</name>"+ 
			   		 "<pid>" + userSelf.accountId + "</pid>"+
					 "<aid>" + userSelf.profileId + "</aid>"+
			   		 "<msg>"+ body + "</msg>"+
					 "<source>eris</source>"+ 
			         "<pt>" + messageType + "</pt>"+
					 "<st>" + profileLevel + "</st>"+ 
			         "<sb>" + chatTag + "</sb>"+
					 "<cp>" + ResponseHandler.instance.buildUserQuery() + "</cp>";
			 
			// In debug mode a <tk> field carries the receiver id encrypted with DesCipher; if
			// encryption fails the field holds "null".
			if (AppState.instance.settings.debugMode){ 
			     String token = null;
				 
				 try{
				       token = DesCipher.encrypt(String.valueOf(userId), AppSettings.tag);
				 }catch(Exception exp){
		        	   CrashReporter.instance.report(exp, false);
				 }
				 
				 outgoingGroupMessage += "<tk>" + token + "</tk>"; 
			}
			
			// A counter is added only to type 0 messages.
			if (counter != null && messageType == 0){
				outgoingGroupMessage += "<rcnt>" + counter + "</rcnt>";
			}
			
			// The <info> block with age, city and country is added for type 400 at levels 401 or
			// 414, and for chat tags naming a group owner or member.
			if ((400 == messageType 
					  && (String.valueOf(401).equals(profileLevel)
							|| String.valueOf(414).equals(profileLevel))) 
					|| (chatTag != null && (chatTag.contains("group_owner") 
							|| chatTag.contains("group_member")))){
				outgoingGroupMessage +=	"<info>"+ 
						"<bage>" + userSelf.age + "</bage>" + 
						"<bcity>" + userSelf.city + "</bcity>" +
						"<bccode>" + userSelf.countryCode + "</bccode>" + 
				"</info>"; 
			}

			// Single quotes are escaped after all parts are joined; handleMessage reverses this on
			// receipt.
			outgoingGroupMessage = outgoingGroupMessage.replaceAll("'", "&apos;"); 

			// The envelope holds the type "chat", the target user id as a string and the tagged
			// text.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("mtype", "chat");
			jsonObj.put("targetUserId", String.valueOf(userId));
			jsonObj.put("chatMsg", outgoingGroupMessage);
					
			// Only type 0 is throttled. Example: the first send at t0 sets lastSent=t0; if the
			// previous send left lastActivity at t0+25000, the next send is queued with a
			// reconnect and returns without dispatching, until a type 200 reply resets both
			// timestamps.
			if (messageType == 0){ 
				if (throttling && (lastActivity - lastSent) >= throttleInterval){ 
					queueMessage(jsonObj, true, messageType); 
					return messageId;
				}else{
					if (!throttling){
						throttling = true;
						lastSent = DateUtils.currentTimeMillis();
					}
					
					lastActivity = DateUtils.currentTimeMillis();
				}
			}	
			
			// Every other type and every unthrottled chat message is sent without forcing.
			dispatchMessage(jsonObj, false, messageType); 
		}catch(Throwable exp){
			CrashReporter.instance.report(exp, true);
		}
		
		return messageId;
	}
	
	
	/**
	 * A null object is ignored; force stores the string in the queue without sending; otherwise it
	 * is sent if open, or passed to queueMessage without a reconnect, which keeps only type 0.
	 */
	public void dispatchMessage(JSONObject jsonObj, boolean force, int messageType){ 
		try{ 
			if (jsonObj == null)
				return;
			
			if (force){
		        messageQueue.put(jsonObj.toString()); 
			}else{
				// The field is read once, so a disconnect that clears it between the check and
				// send cannot cause a null dereference.
				WebSocketClient client = socketClient;
				if (client != null && client.isOpen()){
					client.send(jsonObj.toString()); 
				}else{
					queueMessage(jsonObj, false, messageType);
				}
			}
		}catch(Throwable exp){
			CrashReporter.instance.report(exp, true);
		}
	}
	
}
