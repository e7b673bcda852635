/*
 * Loads one feedback conversation from the feedback SDK at start and lists its replies through
 * ReplyAdapter. Sending adds the trimmed text as a user reply, clears the input and refreshes the
 * list, which scrolls to the newest reply. The adapter always reads the mReplies field, so refresh
 * must replace it before notifying the adapter.
 */
package com.syrarex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback screen: shows the conversation named by the "conversation_id" extra (the user's default
 * one when absent) and adds what the user types to it as a reply.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
	private Conversation mConversation;
	private List<Reply> mReplies = new ArrayList<Reply>();
	private ReplyAdapter mAdapter;
	private ListView mListView;
	private EditText mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_feedback);
		FeedbackAgent agent = new FeedbackAgent(this);
		String id = getIntent().getStringExtra("conversation_id");
		// The default conversation is used only when the extra is absent, not when it holds an id.
		mConversation = id != null ? agent.getConversationById(id) : agent.getDefaultConversation();

		findViewById(R.id.top_back_btn_rl).setOnClickListener(this);
		findViewById(R.id.feedback_send).setOnClickListener(this);
		mInput = (EditText) findViewById(R.id.feedback_input);
		mListView = (ListView) findViewById(R.id.feedback_list);
		mAdapter = new ReplyAdapter();
		mListView.setAdapter(mAdapter);
		refresh();
	}

	private void refresh() {
		// The list is taken again from the conversation so that a reply just added by send shows
		// up.
		mReplies = mConversation.getReplyList();
		mAdapter.notifyDataSetChanged();
		// Selecting the last index scrolls the newest reply into view.
		mListView.setSelection(mReplies.size() - 1);
	}

	private void send() {
		String content = mInput.getText().toString().trim();
		// Text made only of spaces trims to empty and is refused with a toast, so no blank reply
		// is added.
		if (content.isEmpty()) {
			Toast.makeText(this, R.string.set_feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		mConversation.addUserReply(content);
		mInput.setText("");
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back_btn_rl:
			finish();
			break;
		case R.id.feedback_send:
			send();
			break;
		}
	}

	/** The user's messages on the right, the developer's answers on the left. */
	private class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mReplies.size();
		}

		@Override
		public Object getItem(int position) {
			return mReplies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(FeedbackActivity.this).inflate(
						R.layout.set_feedback_item, parent, false);
			}
			Reply reply = mReplies.get(position);
			boolean mine = Reply.TYPE_USER_REPLY.equals(reply.type);
			((LinearLayout) convertView).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			TextView content = (TextView) convertView.findViewById(R.id.feedback_item_content);
			content.setText(reply.content);
			content.setBackgroundResource(mine ? R.color.set_reply_user : R.color.set_reply_dev);
			return convertView;
		}
	}
}
