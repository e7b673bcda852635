// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): no feedback server can be had, so the
// conversations and their replies are kept locally in the app's SharedPreferences. Members as the app calls them.
package com.umeng.fb;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	static final String PREFS = "umeng_feedback";
	private static final String KEY_DEFAULT = "default_conversation";

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The user's conversation, made once and kept across runs. */
	public Conversation getDefaultConversation() {
		SharedPreferences sp = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_DEFAULT, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(KEY_DEFAULT, id).commit();
		}
		return new Conversation(mContext, id);
	}

	public Conversation getConversationById(String id) {
		return new Conversation(mContext, id);
	}
}
