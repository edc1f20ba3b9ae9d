/*
 * Bridges Unity to the KONNECT chat client through static methods. initialize creates the shared
 * client with a listener and must run before any method that uses it. Most calls start an
 * asynchronous request whose callback reports to the Unity object KonnectChatResultReceiver. Each
 * report names a method and sends a payload that begins with "Success", "Error" or "NGWord", with
 * fields joined by ";". Events pushed by the server go through the listener to
 * KonnectChatNativeMessage instead. sendText also queues its room id until the result arrives, and
 * on success stores the send time as the room's extra.
 */
package jp.co.obraria.spro.chatmodule;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.Msg;
import jp.co.obbetec.konnect.Room;
import jp.co.obbetec.konnect.RoomInfo;
import jp.co.obbetec.konnect.TextMsg;
import jp.co.obbetec.konnect.UserMsg;

/**
 * ChatのAndroid版ライブラリ
 * 
 */
public class SproChatModule {
	/**
	 * Null until initialize; every method that dereferences it fails before then.
	 */
	private static KONNECT konnect;
	public static SproChatModule instance = new SproChatModule();
	/**
	 * Field separator for every payload sent to Unity; message text is converted before joining so
	 * it can't add fields.
	 */
	private static String delimiter = ";";
	/**
	 * The next three values are markers that sendText writes into a message's extra and that the
	 * listener reads back.
	 */
	private static String systemMessageFlag = "System";
	private static String userMessageFlag = "User";
	private static String LeaveMessageFlag = "Leave";
	/**
	 * Index of the leave marker once the extra is split on ";". In "A;B;System;Leave" the marker
	 * sits at index 3.
	 */
	private static int LeaveNo = 3;
	// 送信結果待ちのルームID（各結果が自分のルームIDを取り出す）
	private static List<String> mRoomIdList = Collections.synchronizedList(new ArrayList<String>());

	public static void initialize2(){};
	
	public static void initialize(Context context,String konnectServer,boolean isCheckSslCert) {
		// A second call replaces the client and its listener; every pushed event is then routed
		// through the new listener built by getListener.
		konnect = KONNECT.initialize(context,konnectServer,getListener(), "",true,isCheckSslCert,"");
	}

	public static String getVersion() {
		return KONNECT.getVersion();
	}

	public static void setAccount(String userId, String password) {
		konnect.setAccount(userId, password);
	}

	public static boolean connect() {
		return konnect.connect();
	}

	public static void create11PrivateRoom(String world, String otherUserId) {
		// The room is named after the other user, and its extra is the creation time in whole
		// seconds, for example 5500 ms becomes "5".
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.setName(otherUserId);
		java.util.Date date = new java.util.Date();
		long time = date.getTime() / 1000L;
		roomInfo.setExtra(String.valueOf(time));
		konnect.create11PrivateRoom(world, otherUserId, roomInfo,
				new KONNECT.Create11PrivateRoomCallback() {

					@Override
					public void onSuccess(String roomId, boolean isCreated) {
						// Sends "Success;<roomId>" whether the room is new or already existed,
						// because isCreated isn't forwarded.
						UnityPlayer
								.UnitySendMessage(
										"KonnectChatResultReceiver",
										"Create11PrivateRoomResult",
										"Success" + delimiter + roomId);
					}

					@Override
					public void onError() {
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver",
								"Create11PrivateRoomResult", "Error");
					}

				});
	}

	public static void createGroupPrivateRoom(String world, String otherUserId) {
		RoomInfo roomInfo = new RoomInfo();
		// Unlike the 1:1 room, this room is named after the world value.
		roomInfo.setName(world);
		java.util.Date date = new java.util.Date();
		long time = date.getTime() / 1000L;
		roomInfo.setExtra(String.valueOf(time));
		// The signature takes one invitee, so this list always holds exactly one id.
		List<String> otherUserIds = new ArrayList<String>();
		otherUserIds.add(otherUserId);

		konnect.createGroupPrivateRoom(world, otherUserIds, roomInfo,
				new KONNECT.CreateGroupPrivateRoomCallback() {

					@Override
					public void onSuccess(String roomId,
							List<String> failedUserIds,
							List<Boolean> onlineStates) {
						// failedUserIds and onlineStates are dropped, so Unity learns only the
						// room id.
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver",
								"CreateGroupPrivateRoomResult", "Success"
										+ delimiter + roomId);

					}

					@Override
					public void onError() {
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver",
								"CreateGroupPrivateRoomResult", "Error");

					}
				});
	}

	public static void invite(String roomId, String userId) {
		String[] userIds = { userId };
		konnect.invite(roomId, userIds, new KONNECT.InviteCallback() {
			@Override
			public void onSuccess(String[] userIds, boolean[] onlineStates) {
				// Reports only the first returned id, matching the single id sent.
				String userId = userIds[0];
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"InviteResult", "Success" + delimiter + userId);
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"InviteResult", "Error");

			}

		});
	}

	public static void leave(String roomId) {
		// Sends no result message to Unity.
		konnect.leave(roomId);

	}

	public static void getAllRooms() {
		konnect.getAllRooms();
	}

	public static void roomWithRoomId(String roomId) {
		konnect.getAllRooms();
	}

	public static void getMembersInRoom(String roomId) {
		// Runs synchronously on the caller's thread, unlike most methods here.
		List<String> userIds = konnect.getRoomMembers(roomId);
		StringBuilder sb = new StringBuilder();
		for (String userId : userIds) {
			sb.append(delimiter);
			sb.append(userId);
		}
		String members = sb.toString();

		// The payload is "Success" followed by ";id" for each member, so members a and b give
		// "Success;a;b" and an empty list gives just "Success".
		UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
				"GetMembersInRoomResult", "Success" + members);
	}

	public static void readMsgsInRoom(String roomId) {
		konnect.read(roomId, new KONNECT.Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {

			}
		});
	}

	public static void clearUnreadCountForRoom(String roomId) {
		// Unlike readMsgsInRoom, whose callbacks are empty, this reports both outcomes to Unity.
		konnect.clearUnreadCount(roomId, new KONNECT.Callback() {

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"ClearUnreadCountForRoomResult", "Error");
			}

			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"ClearUnreadCountForRoomResult", "Success");

			}

		});
	}

	public static int getUnreadCount(String roomId) {
		// The count is returned directly to the caller rather than through a Unity message.
		int count = konnect.getRoomUnreadCount(roomId);
		return count;
	}

	public static void alreadyHasLatestMsgs() {

	}

	public static void getLatestMsgs(String roomId) {
		// Requests at most 200 messages; the null argument is passed on as given.
		int limit = 200;
		// Final so that the anonymous callback can append to it.
		final StringBuilder buf = new StringBuilder();
		konnect.getLatestMsgs(roomId, limit, null, new KONNECT.GetLatestMsgsCallback() {

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetLatestMsgsResult", "Error");
			}

			@Override
			public void onSuccess(List<Msg> msgs) {

				for (Msg m : msgs) {
					// Non-text messages are skipped, so the payload can hold fewer entries than
					// were fetched.
					if (m instanceof TextMsg) {
						TextMsg txtMsg = (TextMsg) m;
						String text = txtMsg.getText().replace(delimiter, "\uFF1B");

						// Each message adds ";text;sender;seconds;extra". A ";" in the text is sent as
						// a full-width one so that it can't shift the fields Unity reads.
						buf.append(delimiter);
						buf.append(text);
						buf.append(delimiter);
						buf.append(txtMsg.getSenderId());
						buf.append(delimiter);
						// Dividing by 1000 truncates, so 12999 becomes 12, the same seconds unit
						// that the room-creation methods store.
						long datetime = txtMsg.getDate() / 1000L;
						buf.append(String.valueOf(datetime));
						buf.append(delimiter);
						// The extra is appended unconverted. For texts sent by sendText it holds
						// four ";"-separated fields of its own, so each such message spans seven
						// fields.
						buf.append(txtMsg.getExtra());
					}

				}

				String logs = buf.toString();
				// Sent once, after the loop; an empty list gives a plain "Success".
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetLatestMsgsResult", "Success" + logs);

			}

		});
	}

	/**
	 * 何もしない。
	 */
	public static void offlineGetMsgs() {

	}

	public static void getRoomsInfo(String roomId) {
		// Only one id is queried, so only roomsInfo[0] is read and the payload is
		// "Success;<extra>".
		String[] data = { roomId };
		konnect.getRoomsInfo(data, new KONNECT.GetRoomsInfoCallback() {

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetRoomsInfoResult", "Error");

			}

			@Override
			public void onSuccess(RoomInfo[] roomsInfo) {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetRoomsInfoResult", "Success" + delimiter
								+ roomsInfo[0].getExtra());
			}
		});

	}

	public static void getRoomsInfoAll(String roomId) {
		// Room ids arrive joined by "/" rather than ";", so "r1/r2" queries two rooms.
		String[] data = roomId.split("/");
		konnect.getRoomsInfo(data, new KONNECT.GetRoomsInfoCallback() {
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetRoomsInfoAllResult", "Error");
			}

			public void onSuccess(RoomInfo[] roomsInfo) {
				String dataInfo = "";
				for (int i = 0; i < roomsInfo.length; i++) {
					// A missing or empty extra is reported as "1" so that every room keeps a slot:
					// extras "10" and null give "Success;10/1".
					if (roomsInfo[i].getExtra() == null
							|| roomsInfo[i].getExtra().length() == 0) {
						dataInfo += "1";
					} else {
						dataInfo += roomsInfo[i].getExtra();
					}
					// The "/" goes only between entries, never after the last one.
					if (i < roomsInfo.length - 1) {
						dataInfo += "/";
					}
				}
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver",
						"GetRoomsInfoAllResult", "Success" + delimiter
								+ dataInfo);
			}
		});

	}

	public static void sendText(String roomId, String msg, String clubName,
			String chatName,boolean isSystemMsg, boolean isLeaveMsg) {
		
		// Queued before sending; the result of each send takes out its own room id, whatever the
		// order in which results arrive.
		mRoomIdList.add(roomId);
		
		// Recipients are every member that the client currently lists for the room.
		List<String> userList = konnect.getRoomMembers(roomId);
		String[] toUsers = userList
				.toArray(new String[userList.size()]);
		String senderName = clubName;

		String isSystem = userMessageFlag;
		if (isSystemMsg)isSystem = systemMessageFlag;
		String isLeave = "";
		if (isLeaveMsg) isLeave = LeaveMessageFlag;
		
		// For example, club A and chat B in a leave system message give "A;B;System;Leave", while
		// a plain user message gives "A;B;User;" with an empty last field.
		String extra = clubName + delimiter + chatName + delimiter + isSystem + delimiter + isLeave;
		
		String reMsg = "";
		konnect.sendTextMsg(msg, roomId, toUsers, reMsg, senderName, extra,
				new KONNECT.SendCallback() {

					@Override
					public void onErrorDueToContainingNGWord(long pendingMsgId) {
						// remove(Object) drops the first matching entry; the size check skips the
						// removal when the queue is empty.
						if(mRoomIdList.size() > 0)mRoomIdList.remove(roomId);
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver", "SendTextResult",
								"NGWord");

					}

					@Override
					public void onError(long pendingMsgId) {
						if(mRoomIdList.size() > 0)mRoomIdList.remove(roomId);
						
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver", "SendTextResult",
								"Error");

					}

					// This roomId parameter shadows the method's own; it is reported to Unity and
					// also used for the queue and for setRoomInfo.
					@Override
					public void onSuccess(String roomId, int unixTime) {						
						String message = roomId + delimiter
								+ String.valueOf(unixTime);
						// The payload is the room and then the send time, for example
						// "Success;r1;1700".
						UnityPlayer.UnitySendMessage(
								"KonnectChatResultReceiver", "SendTextResult",
								"Success" + delimiter + message);



						//メッセージをためているキューから取り出す
						RoomInfo roomInfo = new RoomInfo();
						// The send time becomes the room's extra, which getRoomsInfo and
						// getRoomsInfoAll later report.
						roomInfo.setExtra(String.valueOf(unixTime));									
						// setRoomInfo runs only while the queue holds an entry. When the queue is
						// empty the extra stays as it was, even though Unity has already received
						// the success.
						if(mRoomIdList.size() > 0)
						{
							mRoomIdList.remove(roomId);		
							konnect.setRoomInfo(roomId, roomInfo, new KONNECT.SetRoomInfoCallback() {								
								@Override
								public void onSuccess() {
									// Room-info outcomes go to a separate method,
									// SetRoomsInfoResult, so Unity can tell them apart from
									// SendTextResult.
									UnityPlayer.UnitySendMessage(
											"KonnectChatResultReceiver", "SetRoomsInfoResult",
											"Success");
									
								}
								
								@Override
								public void onError() {
									UnityPlayer.UnitySendMessage(
											"KonnectChatResultReceiver", "SetRoomsInfoResult",
											"Error");
								}
								
								@Override
								public void onErrorDueToContainingNGWord() {
									UnityPlayer.UnitySendMessage(
											"KonnectChatResultReceiver", "SetRoomsInfoResult",
											"NGWord");
									
								}
							});															
						}
						
					}

				});
	}

	public static void logOut() {
		konnect.logout();
	}

	/**
	 * 何もしない。
	 */
	public static void resendPendingMsg() {

	}

	/**
	 * 何もしない。
	 */
	public static void getPendingMsgs() {

	}

	/**
	 * 未実装
	 */
	public static void deletePendingMsg() {

	}

	public static void disconnect() {
		konnect.disconnect();
	}

	/**
	 * Each call builds a fresh listener. Every event goes to KonnectChatNativeMessage, some to
	 * their own method and others to OnCommon with the event name as the payload.
	 */
	private static KONNECT.Listener getListener() {
		return new KONNECT.Listener() {

			@Override
			public void onWrongPassword() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnWrongPassword", "OnWrongPassword");

			}

			@Override
			public void onSuspendedByAdmin() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnSuspendByAdmin", "OnSuspendByAdmin");

			}

			@Override
			public void onServerMaintenance() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnServerMaintenance", "OnServerMaintenance");
			}

			@Override
			public void onRoomInfoUpdated(String roomId, RoomInfo roomInfo,
					RoomInfo oldRoomInfo) {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnCommon", "OnRoomInfoUpdate");
			}

			@Override
			public void onMsgRead(UserMsg msg) {

				// Only text messages reach Unity here, and their raw text is sent without the ";"
				// conversion.
				if (msg instanceof TextMsg) {
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
							"OnMsgRead", ((TextMsg) msg).getText());
				}

			}

			@Override
			public void onMsgModified(UserMsg msg) {
				if (msg instanceof TextMsg) {
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
							"OnMsgModified", ((TextMsg) msg).getText());
				}

			}

			@Override
			public void onMsgDeleted(UserMsg msg) {
				if (msg instanceof TextMsg) {
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
							"OnMsgDeleted", ((TextMsg) msg).getText());
				}

			}

			@Override
			public void onMsg(Msg msg) {
				if (msg instanceof UserMsg) {
					if (msg instanceof TextMsg) {
						TextMsg txtMsg = (TextMsg) msg;
						// The payload is "text;roomId;senderId", with any ";" in the text
						// converted as in getLatestMsgs so the three fields stay separable.
						String text = txtMsg.getText().replace(delimiter, "\uFF1B");
						String roomId = txtMsg.getRoomId();
						String sendId = txtMsg.getSenderId();
						String result = text + delimiter + roomId + delimiter
								+ sendId;

						String extra = txtMsg.getExtra();
						String[] data = extra.split(delimiter);

						boolean leaveFlg = false;
						// The bounds check comes first. "A;B;User;" splits into three parts
						// because split drops trailing empty strings, so index 3 is absent and the
						// message counts as normal.
						if (data.length > LeaveNo
								&& data[LeaveNo] != null
								&& data[LeaveNo].length() > 0
								&& data[LeaveNo].equals(LeaveMessageFlag)) {
							leaveFlg = true;
						}

						if (leaveFlg) {
							UnityPlayer.UnitySendMessage(
									"KonnectChatNativeMessage", "OnLeaveMsg",
									result);

						} else {
							UnityPlayer.UnitySendMessage(
									"KonnectChatNativeMessage", "OnMsg", result);
						}

					}
				}

			}

			@Override
			public void onLoginSuccess(String serverVersion,
					boolean isChatEnabled, boolean isPushEnabled,
					List<String> blockeeIds, List<Room> mentionedRooms) {
				String chatEnabledStr = "false";
				if (isChatEnabled)
					chatEnabledStr = "true";
				String pushEnabledStr = "false";
				if (isPushEnabled)
					pushEnabledStr = "true";

				// Ends with a trailing ";", for example "v;true;false;"; blockeeIds and
				// mentionedRooms are not forwarded.
				String message = serverVersion + delimiter + chatEnabledStr
						+ delimiter + pushEnabledStr + delimiter;

				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnLoginSuccess", message);
			}

			@Override
			public void onLoginError() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnCommon", "OnLoginError");

			}

			@Override
			public void onLeave(String roomId, String userId) {
				String message = roomId + delimiter + userId;
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnLeave", message);
			}

			@Override
			public void onJoin(String roomId, String userId, String inviterId) {
				// The payload is "roomId;userId;inviterId", in that order.
				String message = roomId + delimiter + userId + delimiter
						+ inviterId;
				UnityPlayer
						.UnitySendMessage("KonnectChatNativeMessage", "OnJoin",
								message);

			}

			@Override
			public void onClose() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnClose", "OnClose");

			}

			@Override
			public void onRoomReadUpdateIdChanged(String roomId) {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage",
						"OnCommon", "OnRoomReadUpdateIdChanged");

			}
		};

	}

}
