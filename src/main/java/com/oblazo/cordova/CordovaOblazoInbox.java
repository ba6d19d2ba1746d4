/*
 * Connects Cordova JavaScript calls to an Android inbox library and sends the results back as
 * JSON. execute picks one private handler by action name; each handler starts an asynchronous
 * library call and returns true straight away, then answers later through the CallbackContext with
 * a JSON success or an error message. A static Inbox, stored only by a successful getInbox, is
 * needed by the paging, edit, info and status actions. The static jsonFrom helpers nest into each
 * other to turn inboxes, counters, notifications, pushes, actions and buttons into JSON objects
 * with fixed keys.
 */
package com.oblazo.cordova;

import android.content.Context;
import android.util.Log;

import com.oblazo.android.commons.models.Error;
import com.oblazo.android.commons.models.Push;
import com.oblazo.android.commons.models.PushAction;
import com.oblazo.android.commons.models.PushButton;
import com.oblazo.android.inbox.Inbox;
import com.oblazo.android.inbox.callbacks.InboxBaseCallback;
import com.oblazo.android.inbox.callbacks.InboxCallback;
import com.oblazo.android.inbox.callbacks.InboxCountersCallback;
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback;
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback;
import com.oblazo.android.inbox.models.InboxCounters;
import com.oblazo.android.inbox.models.InboxNotification;
import com.oblazo.android.inbox.models.InboxStatus;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaOblazoInbox extends CordovaPlugin {
	
	private static final String TAG = "CordovaOblazo";
	/**
	 * Static, so it is shared by every instance of this plugin. Only getInbox's success callback
	 * sets it. getNextPage, massiveEdit, getInfoFromNotification and modifyStatus all read it, so
	 * a getInbox call must have succeeded before any of them; until then they answer NO_INBOX.
	 */
	private static Inbox myInbox;
	private static final String NO_INBOX = "No inbox: call getInbox first";

	private static final String ACTION_GET_INBOX = "getInbox";
	private static final String ACTION_GET_MESSAGE_COUNT = "getMessageCount";
	private static final String ACTION_GET_NEXT_PAGE = "getNextPage";
	private static final String ACTION_MASSIVE_EDIT = "massiveEditNotificationsWithSendingIdsList";
	private static final String ACTION_GET_INFO_NOTIFICATION = "getInfoFromNotificationWithSendingId";
	private static final String ACTION_MODIFY_STATUS = "modifyStatusFromNotificationWithSendingId";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "Action: " + action);
		boolean result = true;
		// The context is read once here and passed to whichever handler runs, because each library
		// call and callback constructor needs it.
		final Context context = cordova.getContext();
		if (ACTION_GET_INBOX.equals(action)) {
			result = getInbox(context, callbackContext);
		} else if (ACTION_GET_MESSAGE_COUNT.equals(action)) {
			result = getMessagesCount(context, callbackContext);
		} else if (ACTION_GET_NEXT_PAGE.equals(action)) {
			result = getNextPage(context, callbackContext);
		} else if (ACTION_MASSIVE_EDIT.equals(action)) {
			result = massiveEdit(context, args, callbackContext);
		} else if (ACTION_GET_INFO_NOTIFICATION.equals(action)) {
			result = getInfoFromNotification(context, args, callbackContext);
		} else if (ACTION_MODIFY_STATUS.equals(action)) {
			result = modifyStatus(context, args, callbackContext);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Gets the inbox
	 *
	 * @param context         Context
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean getInbox(final Context context, final CallbackContext callbackContext) {
		// Asks the library for the inbox and wraps the result with jsonFromInbox. It passes null
		// for the new-page list, so the reply has no newNotifications key.
		Inbox.Companion.getInbox(context, new InboxCallback(context) {
			@Override
			public void onSuccess(@NotNull Inbox inbox) {
				// The inbox is stored before the success reply is sent, so JavaScript code that
				// reacts to that reply can already call getNextPage or the edit actions.
				myInbox = inbox;
				callbackContext.success(jsonFromInbox(inbox, null));
			}

			@Override
			public void onError(@NotNull Error error) {
				callbackContext.error(error.getErrorMessage());
			}
		});
		// This runs before the callback fires, so true only means the request was started, not
		// that it succeeded.
		return true;
	}

	/**
	 * Gets the number of messages in the inbox
	 *
	 * @param context         Context
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean getMessagesCount(final Context context, final CallbackContext callbackContext) {
		// Unlike the other actions, this does not use myInbox, so it works before getInbox has
		// ever succeeded.
		Inbox.Companion.getMessagesCount(context, new InboxCountersCallback(context) {
			@Override
			public void onSuccess(@Nullable InboxCounters inboxCounters) {
				// inboxCounters may be null; jsonFromMessagesCount catches the resulting
				// NullPointerException, so JavaScript then gets an empty object rather than an
				// error.
				callbackContext.success(jsonFromMessagesCount(inboxCounters));
			}

			@Override
			public void onError(@NotNull Error error) {
				callbackContext.error(error.getErrorMessage());
			}
		});
		return true;
	}

	/**
	 * Gets the next page from the inbox
	 *
	 * @param context         Context
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean getNextPage(final Context context, final CallbackContext callbackContext) {
		if (myInbox == null) { callbackContext.error(NO_INBOX); return true; }
		myInbox.getNextPage(context, new InboxNextPageCallback(context) {
			@Override
			public void onSuccess(@NotNull Inbox inbox, @Nullable ArrayList<InboxNotification> inboxNotifications) {
				// The reply holds both the whole inbox list under notifications and only the page
				// just fetched under newNotifications, both built by jsonFromInbox.
				callbackContext.success(jsonFromInbox(inbox, inboxNotifications));
			}

			@Override
			public void onFail(@NotNull Error error) {
				callbackContext.error(error.getErrorMessage());
			}
		});
		return true;
	}

	/**
	 * Perform massive edit in inbox notification statuses
	 *
	 * @param context         Context
	 * @param args       	  Arguments
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean massiveEdit(final Context context, final JSONArray args, final CallbackContext callbackContext) {
		if (myInbox == null) { callbackContext.error(NO_INBOX); return true; }
		final ArrayList<Integer> ids = new ArrayList<>();
		String st = null;
		try {
			JSONArray aIds = null;
			// Expects args shaped like [{"sendingIdList":[3,7],"status":"click"}]. Empty args or a
			// first element that is not an object leave ids empty and st null, which ends in the
			// "No status params" error below.
			if (args.length() > 0 && args.get(0) instanceof JSONObject){
				JSONObject messageParams = args.getJSONObject(0);
				if (messageParams.has("sendingIdList")) { aIds = messageParams.getJSONArray("sendingIdList"); }
				if (messageParams.has("status")) { st = messageParams.getString("status"); }
			}
			if (aIds != null) {
				for (int i = 0; i < aIds.length(); i++) {
					// getInt throws JSONException on an entry it cannot read as a number. That
					// exception is caught below and reported, so the library is never called.
					ids.add(aIds.getInt(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An id that is not an integer stops the edit, so no partial list is sent.
			callbackContext.error(e.getMessage());
			return true;
		}
		// A status without a sendingIdList still reaches the library, with an empty ids list.
		if (st != null) {
			InboxStatus status;
			// Matching ignores case. "Click" gives CLICK, "DELETE" or "deleted" gives DELETED, and
			// any other text, for example "read", falls through to SENT.
			if (st.toLowerCase().equals("click")) {
				status = InboxStatus.CLICK;
			} else if (st.toLowerCase().equals("delete") || st.toLowerCase().equals("deleted")) {
				status = InboxStatus.DELETED;
			} else {
				status = InboxStatus.SENT;
			}
			myInbox.massiveEditNotifications(context, ids, status, new InboxBaseCallback(context) {
				@Override
				public void onSuccess() {
					callbackContext.success();
				}
				@Override
				public void onFail(@NotNull Error error) {
					callbackContext.error(error.getErrorMessage());
				}
			});
		} else {
			callbackContext.error("No status params");
		}
		return true;
	}

	/**
	 * Gets the info of a notification
	 *
	 * @param context         Context
	 * @param args       	  Args
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean getInfoFromNotification(final Context context, final JSONArray args, final CallbackContext callbackContext) {
		if (myInbox == null) { callbackContext.error(NO_INBOX); return true; }
		// If sendingId is missing, or args is not in the expected shape, the value stays 0 and the
		// lookup below still runs with 0. JSON errors here are only logged, never sent back to
		// JavaScript.
		int sendingId = 0;
		try {
			if (args.length() > 0 && args.get(0) instanceof JSONObject){
				JSONObject messageParams = args.getJSONObject(0);
				if (messageParams.has("sendingId")) { sendingId = messageParams.getInt("sendingId"); }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myInbox.getInfoFromNotification(context, sendingId, new InboxNotificationsCallback(context) {
			@Override
			public void onSuccess(@Nullable InboxNotification inboxNotification) {
				// A successful call with no notification is sent to JavaScript as an error, so the
				// success path always carries a notification object.
				if (inboxNotification != null) {
					callbackContext.success(jsonFromInboxNotification(inboxNotification));
				} else {
					callbackContext.error("getInfoFromNotification: inboxNotification is null");
				}
			}
			@Override
			public void onError(@NotNull Error error) {
				callbackContext.error(error.getErrorMessage());
			}
		});
		return true;
	}

	/**
	 * Modify status in inbox
	 *
	 * @param context         Context
	 * @param args       	  Args
	 * @param callbackContext CallbackContext
	 * @return true si ok.
	 */
	private boolean modifyStatus(final Context context, final JSONArray args, final CallbackContext callbackContext) {
		if (myInbox == null) { callbackContext.error(NO_INBOX); return true; }
		// Reads args the same way as getInfoFromNotification, in the form
		// [{"sendingId":42,"status":"delete"}]. An unreadable sendingId leaves 0, while a missing
		// status stops the call.
		int sendingId = 0;
		String st = null;
		try {
			if (args.length() > 0 && args.get(0) instanceof JSONObject){
				JSONObject messageParams = args.getJSONObject(0);
				if (messageParams.has("sendingId")) { sendingId = messageParams.getInt("sendingId"); }
				if (messageParams.has("status")) { st = messageParams.getString("status"); }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (st != null) {
			InboxStatus status;
			// Uses the same case-insensitive mapping as massiveEdit: click maps to CLICK, delete
			// or deleted maps to DELETED, and anything else maps to SENT.
			if (st.toLowerCase().equals("click")) {
				status = InboxStatus.CLICK;
			} else if (st.toLowerCase().equals("delete") || st.toLowerCase().equals("deleted")) {
				status = InboxStatus.DELETED;
			} else {
				status = InboxStatus.SENT;
			}
			myInbox.modifyStatusFromNotification(context, sendingId, status, new InboxNotificationsCallback(context) {
				@Override
				public void onSuccess(@Nullable InboxNotification inboxNotification) {
					if (inboxNotification != null) {
						callbackContext.success(jsonFromInboxNotification(inboxNotification));
					} else {
						callbackContext.error("getInfoFromNotification: inboxNotification is null");
					}
				}

				@Override
				public void onError(@NotNull Error error) {
					callbackContext.error(error.getErrorMessage());
				}
			});
		} else {
			callbackContext.error("No status params");
		}
		return true;
	}

	//region JSON Transform
	/**
	 * Converts the object to JSON Object
	 *
	 * @param count InboxCounters inbox counters
	 * @return jsonObject result
	 */
	private static JSONObject jsonFromMessagesCount(InboxCounters count){
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("click",count.getClick());
			jsonObject.put("sent",count.getSent());
			jsonObject.put("deleted", count.getDeleted());
			// The unread fields are optional. lastAccess and count appear in the JSON only when
			// getUnread() returns an object.
			if (count.getUnread() != null) {
				jsonObject.put("lastAccess", count.getUnread().getLastAccess());
				jsonObject.put("count", count.getUnread().getCount());
			}
		} catch (JSONException | NullPointerException  e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Converts the object to JSON Object
	 *
	 * @param inbox Inbox
	 * @return jsonObject result
	 */
	private static JSONObject jsonFromInbox(Inbox inbox, ArrayList<InboxNotification> newInboxNotification){
		JSONObject jsonObject=new JSONObject();
		try {
			// If a put throws, the object is still returned with the keys added before the
			// failure, and the caller gets no error.
			jsonObject.put("lastAccess",inbox.getLastAccess());
			jsonObject.put("count",inbox.getCount());
			jsonObject.put("pageSize",inbox.getPageSize());
			jsonObject.put("numPage",inbox.getPage());
			// inbox.getPage() is written under the key numPage, so JavaScript sees a different
			// name than the getter.
			jsonObject.put("notifications",jsonArrayFromInboxNotifications(inbox.getNotifications()));
			if (newInboxNotification != null) {
				jsonObject.put("newNotifications",jsonArrayFromInboxNotifications(newInboxNotification));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Converts the list of objects to JSON Array
	 *
	 * @param notifications InboxNotification List
	 * @return jsonArray result
	 */
	private static JSONArray jsonArrayFromInboxNotifications(ArrayList<InboxNotification> notifications){
		JSONArray jsonArray=new JSONArray();
		if(notifications!=null){
			// One JSONException stops the loop. Notifications converted before it stay in the
			// array, and the rest are left out.
			try {
				for(InboxNotification notification:notifications){
					JSONObject json=new JSONObject();
					json.put("id",notification.getId());
					json.put("sentAt",notification.getSentAt());
					json.put("status",notification.getStatus());
					json.put("sendingId",notification.getSendingId());
					json.put("campaignId",notification.getCampaignId());
					// The message key is left out, not set to null, when a notification has no
					// message.
					if (notification.getMessage() != null) {
						json.put("message", jsonFromPush(notification.getMessage()));
					}
					jsonArray.put(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * Converts the object to JSON Object
	 *
	 * @param inboxNotification InboxNotification
	 * @return jsonObject result
	 */
	private static JSONObject jsonFromInboxNotification(InboxNotification inboxNotification){
		// Writes the same keys as each entry built by jsonArrayFromInboxNotifications, so a single
		// notification and a list entry have the same shape in JavaScript.
		JSONObject json=new JSONObject();
		try {
			json.put("id",inboxNotification.getId());
			json.put("sentAt",inboxNotification.getSentAt());
			json.put("status",inboxNotification.getStatus());
			json.put("sendingId",inboxNotification.getSendingId());
			json.put("campaignId",inboxNotification.getCampaignId());
			if (inboxNotification.getMessage() != null) { json.put("message", jsonFromPush(inboxNotification.getMessage())); }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Converts the object to JSON Object
	 *
	 * @param push Push obj
	 * @return json result
	 */
	private static JSONObject jsonFromPush(Push push){
		JSONObject json=new JSONObject();
		try {
			// org.json's put with a null value removes the key. A push without a title or image
			// therefore has no title or image key at all.
			json.put("title",push.getTitle());
			json.put("body",push.getBody());
			json.put("image",push.getImage());
			// The action is converted without a null check, unlike buttons, where a null array
			// gives an empty JSON array.
			json.put("action",jsonFromPushAction(push.getAction()));
			json.put("buttons", jsonFromPushButton(push.getButtons()));
			json.put("data",push.getData());
			json.put("securedData",push.getSecuredData());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Converts the object to JSON Object
	 *
	 * @param action PushAction
	 * @return json result
	 */
	private static JSONObject jsonFromPushAction(PushAction action){
		JSONObject json=new JSONObject();
		try {
			json.put("url",action.getUrl());
			json.put("app",action.getApp());
			json.put("market",action.getMarket());
			json.put("share",action.getShare());
			json.put("call",action.getCall());
			// The getter's underscore name is written under the camel-case key noAction.
			json.put("noAction",action.getNo_action());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Converts the array of objects to JSON Array
	 *
	 * @param buttons PushButton array
	 * @return jsonArray result
	 */
	private static JSONArray jsonFromPushButton(PushButton[] buttons){
		JSONArray jsonArray = new JSONArray();
		if(buttons!=null){
			try {
				for(PushButton button:buttons){
					JSONObject json=new JSONObject();
					json.put("label",button.getLabel());
					// Each button's action goes through the same helper as the push's top-level
					// action, so both have the same six keys.
					json.put("action",jsonFromPushAction(button.getAction()));
					jsonArray.put(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	//endregion
}
