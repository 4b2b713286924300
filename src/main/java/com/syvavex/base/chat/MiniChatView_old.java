/*
 * Lists chat lines from a data source, optionally filtered to a private conversation, by polling
 * once a second while attached to a window. The list is rebuilt only when the source's version
 * number changes, and detaching stops the polling and empties the list.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLineModel;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MiniChatView_old extends ListView {
	private ChatDataSource dataSource;
	private List<Integer> privateParticipants = null;
	private ChatActivity.ChatMessageAdapter adapter;
	private List<ChatLineModel> messageList = new ArrayList<ChatLineModel>();
	/**
	 * -1 marks that no version has been loaded yet, so the first poll after attaching rebuilds the
	 * list.
	 */
	private int messageVersion = -1;
	
	public MiniChatView_old(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(0xffffffff);
		int padding = DIPConvertor.dptopx(2);
		setPadding(padding, padding, padding, padding);
		
		adapter = new ChatActivity.ChatMessageAdapter(context, messageList);
		// Always-scroll transcript mode keeps the newest added lines in view.
		setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
		setStackFromBottom(false);
		setAdapter(adapter);
	}
	
	/**
	 * Set the private messages participants. If null, all messages are shown
	 * @param participants List of pid that should appear from both - sender and receiver
	 */
	public void setPrivateParticipants(List<Integer> participants) {
		this.privateParticipants = participants;
	}
	
    public ChatDataSource getDataSource() {
    	return this.dataSource;
    }
    
    public void setDataSource(ChatDataSource dataSource) {
    	this.dataSource = dataSource;
    }

	/**
	 * Created when the view is constructed, so it posts to the looper of the thread that built the
	 * view.
	 */
	private Handler handler = new Handler();
    private Runnable updateMessages = new Runnable() {
		public void run() {
			if (dataSource != null) {
				if (messageVersion != dataSource.getMessagesListVersion()) {
					adapter.clear();
					for (ChatLineModel line : dataSource.getMessages()) {
						
						// A line passes only when both its sender pid and its receiver pid are in
						// the participant list.
						if (privateParticipants == null || (privateParticipants.contains(line.getRecieverPid()) && privateParticipants.contains(line.getSenderPid()))) {
							adapter.add(line);
						}
					}
					messageVersion = dataSource.getMessagesListVersion();
				}				
			}
			
			// Reposts itself every 1000 ms even without a data source, so a source set later is
			// picked up.
			handler.postDelayed(updateMessages, 1000);
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!isInEditMode()) {
			handler.post(updateMessages);
			Log.d("on attach mini view");
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			handler.removeCallbacks(updateMessages);
			// Resetting the version makes the next attach rebuild the list that was just cleared.
			messageVersion = -1;
			adapter.clear();
			Log.d("on dettach mini view");
		}
	}
}
