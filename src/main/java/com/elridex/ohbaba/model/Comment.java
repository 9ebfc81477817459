/*
 * Serializable comment built from a server JSON object, with replies under "recomments" parsed
 * recursively into child Comment objects in messages. Each key is read in its own try block, so a
 * bad or missing value only leaves that field at its default (null or 0) while the rest still
 * load. totalNum is never filled from JSON.
 */
package com.elridex.ohbaba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the JSON "id" key.
	 */
	private long mCid;
    private String mNickName;
    private String mDate;

    private String avatar;

    /**
     * Not set by the JSON constructor; only setTotalNum changes it.
     */
    private int totalNum; //评论总数

    private String mContent;

    private int mLeaveMessageCount;

    /**
     * Replies; stays null unless the JSON has "recomments", and is serialised along with the
     * parent.
     */
    private List<Comment> messages;

	public Comment() {
	}

	public Comment(JSONObject json) {
		try {
			if (json.has("created_at")) {
				this.setmDate(json.getString("created_at"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (json.has("cnick")) {
				this.setmNickName(json.getString("cnick"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("id")) {
				this.setmCid(json.getLong("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("content")) {
				this.setmContent(json.getString("content"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("content")) {
				this.setmContent(json.getString("content"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			if (json.has("avatar")) {
				this.setAvatar(json.getString("avatar"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only an Integer value is taken, so a string such as "3" or a number too large for int
		// leaves the count at 0.
		try {
			if (json.has("recomments_num")) {
				if (json.get("recomments_num") instanceof Integer) {
					this.setmLeaveMessageCount(json.getInt("recomments_num"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Each array element becomes a Comment through this same constructor, so nesting depth
			// follows the JSON; if "recomments" is not an array the exception is caught and
			// messages stays null.
			if (json.has("recomments")) {
				List<Comment> commentList = new ArrayList<Comment>();
				JSONArray jsonArray = json.getJSONArray("recomments");
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject item = jsonArray.optJSONObject(index);
					Comment annontationComment = new Comment(item);
					commentList.add(annontationComment);
				}
				this.setMessages(commentList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}

	public long getmCid() {
		return mCid;
	}

	public void setmCid(long mCid) {
		this.mCid = mCid;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
        
    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }
    
    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getmLeaveMessageCount() {
		return mLeaveMessageCount;
	}

	public void setmLeaveMessageCount(int mLeaveMessageCount) {
		this.mLeaveMessageCount = mLeaveMessageCount;
	}

	public List<Comment> getMessages() {
		return messages;
	}

	public void setMessages(List<Comment> messages) {
		this.messages = messages;
	}

	
}
