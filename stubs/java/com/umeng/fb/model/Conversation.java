// Stand-in for the Umeng feedback SDK's conversation (com.umeng.fb.model.Conversation): its replies are kept
// locally (SharedPreferences "umeng_feedback", one JSON array per conversation id); nothing is sent anywhere.
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

public class Conversation {
	private final Context mContext;
	private final String mId;

	public Conversation(Context context, String id) {
		mContext = context;
		mId = id;
	}

	public String getId() {
		return mId;
	}

	/** Adds the user's reply to this conversation. */
	public void addUserReply(String content) {
		SharedPreferences sp = prefs();
		JSONArray arr = load(sp);
		try {
			JSONObject o = new JSONObject();
			o.put("content", content);
			o.put("type", Reply.TYPE_USER_REPLY);
			o.put("created_at", System.currentTimeMillis());
			arr.put(o);
		} catch (JSONException e) {
			return;
		}
		sp.edit().putString(key(), arr.toString()).commit();
	}

	/** The replies of this conversation, oldest first. */
	public List<Reply> getReplyList() {
		JSONArray arr = load(prefs());
		List<Reply> list = new ArrayList<Reply>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null) {
				list.add(new Reply(o.optString("content"), o.optString("type"), o.optLong("created_at")));
			}
		}
		return list;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	private String key() {
		return "conversation_" + mId;
	}

	private JSONArray load(SharedPreferences sp) {
		try {
			return new JSONArray(sp.getString(key(), "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
