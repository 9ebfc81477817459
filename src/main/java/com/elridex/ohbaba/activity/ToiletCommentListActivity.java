/*
 * Shows a toilet's comments fetched page by page from a REST service or, when started with "cid",
 * the messages left on one comment. The extras pick the mode: commentId stays -1 for the list and
 * holds the comment's id otherwise. In list mode a tapped row starts this same activity in message
 * mode with the comment, its id and the page it came from, and a footer loads further pages. The
 * comments list backs the adapter and is appended to or replaced by each fetch, while clickCount
 * tracks the last page asked for and decides whether the progress dialog is used.
 */
package com.elridex.ohbaba.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.Comment;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToiletCommentListActivity extends Activity {
  /**
   * Used to work out which page a row was on, e.g. position 23 gives 23 / 10 + 1 = 3.
   */
  public static final int PAGESIZE = 10;
  /**
   * Static, so it is shared by every instance; a message-mode onResume reads it and then sets it
   * back to false.
   */
  public static boolean isLeaved = false;
  
  private List<Comment> comments;
  private CommentsAdapter commentsAdapter;
  private TextView footerText;
  private Button mCommentBackButton;
  private Button mCommentButton;
  private TextView mCommentTitle;
  private ListView mCommentList;
  private ProgressDialog dialog;
  private RESTWebServiceClient restClient;
  private long toiletId;
  private int totalPage;
  private View footerView;
  /**
   * Last page requested through the footer, starting at 1; a failed footer load steps it back
   * down.
   */
  private int clickCount = 1;
  /**
   * -1 means list mode; any other value puts the screen in message mode.
   */
  private long commentId = -1;
  /**
   * The comment whose messages are shown; getMessageById replaces it with the freshly fetched
   * copy.
   */
  private Comment messageComment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.toilet_comment_list);
    
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Both modes read "tid"; if it is absent, getLong yields 0.
      if (bundle.containsKey("cid")) {
        commentId = bundle.getLong("cid");
        toiletId = bundle.getLong("tid");
        messageComment = (Comment)bundle.getSerializable("comment");
      } else {
        toiletId = bundle.getLong("tid");
      }        
    }    
    
    initWidgetAndListener();
  }
  
  private void initWidgetAndListener() {
    mCommentList = (ListView) findViewById(R.id.toiletCommentList);
    mCommentBackButton = (Button)findViewById(R.id.list_back_btn);
    mCommentTitle = (TextView)findViewById(R.id.list_title_tv);
    mCommentButton = (Button)findViewById(R.id.comment_btn);
    mCommentTitle.setText(getResources().getString(R.string.comment_title));
    
    LayoutInflater inflater = LayoutInflater.from(ToiletCommentListActivity.this);
    footerView = inflater.inflate(R.layout.more_comments_footer, null);
    // Hidden until a fetched page reports that more pages exist.
    footerView.setVisibility(View.GONE);
    footerText = (TextView)footerView.findViewById(R.id.footer_text);
    
    RelativeLayout message_comment_detail = (RelativeLayout)findViewById(R.id.toiletCommentRelativeLayout);
    // Message mode shows the comment itself above its messages, with the message count in the
    // title.
    if (commentId != -1) {
      mCommentList.setFocusable(false);
      mCommentTitle.setText(getResources().getString(R.string.leave_message)+"("+messageComment.getmLeaveMessageCount()+")");
      message_comment_detail.setVisibility(View.VISIBLE);
      ImageView message_avatar_head = (ImageView)findViewById(R.id.message_avatar_head);
      ImageView message_avatar_body = (ImageView)findViewById(R.id.message_avatar_body);
      TextView message_nick = (TextView)findViewById(R.id.detail_name_txt);
      TextView message_content = (TextView)findViewById(R.id.comment_content);
      message_nick.setText(messageComment.getmNickName());
      message_content.setText(messageComment.getmContent());
      String avatars = messageComment.getAvatar();
      if (avatars != null){
         // avatar is stored as "<head>_<body>.<ext>" with 1-based indexes
         String[] arrays = avatars.substring(0, avatars.indexOf(".")).split("_");
		 if(arrays!=null&&arrays.length>=2){
		    int head=Integer.parseInt(arrays[0]);
		    int body=Integer.parseInt(arrays[1]);
		    // Indexes are 1-based, so "3_5.png" gives head 2 and body 4; values below 1 are
		    // clamped to index 0.
		    head=head-1;
		    body=body-1;
		    if(head<0){
		    	head=0;
		    }
		    if(body<0){
		    	body=0;
		    }
		    message_avatar_head.setImageResource(SetPersonalActivity.tou[head]);
		    message_avatar_body.setImageResource(SetPersonalActivity.shen[body]);
		}
      }
    } else {
      message_comment_detail.setVisibility(View.GONE);
      // The footer is attached only in list mode; in message mode getCommentList still toggles it,
      // but it never appears.
      mCommentList.addFooterView(footerView);
    }
    
    // The adapter reads the comments field on every call, so later reassignments of the field show
    // up after notifyDataSetChanged.
    comments = new ArrayList<Comment>();
    commentsAdapter = new CommentsAdapter();
    mCommentList.setAdapter(commentsAdapter);
    
    mCommentBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    mCommentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MobclickAgent.onEvent(ToiletCommentListActivity.this, "comment");
        Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
        // The comment id is forwarded only in message mode; the toilet id is always forwarded.
        if (commentId != -1)
          intent.putExtra("cid", commentId);
        intent.putExtra("tid", toiletId);
        startActivity(intent);
      }
    });
    
    footerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Incremented before the fetch; getCommentList undoes this when the load fails.
         ++clickCount;
         footerText.setText(getResources().getString(R.string.loading_data));
         getCommentList(clickCount);
      }
    });
    
    // Rows open a message view only in list mode; in message mode they do nothing on tap.
    if (commentId == -1) {
      mCommentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if ((comments != null) && (comments.size() > 0)) {
            Comment comment = comments.get(position);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ToiletCommentListActivity.class);
            intent.putExtra("cid", comment.getmCid());
            intent.putExtra("tid", toiletId);
            intent.putExtra("comment", comment);
            intent.putExtra("page", position / PAGESIZE + 1);
            startActivity(intent);
          }
        }      
      });
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // A message view keeps the messages it was started with unless the static flag asks for a
    // refetch of the page the comment was on. That page is added to a copy of the shown list, so
    // the comment's own messages stay as they were.
    if (commentId != -1) {
      if (isLeaved) {
        comments = new ArrayList<Comment>(comments);
        // Falls back to page 1 when the extras carry no "page".
        getCommentList(getIntent().getIntExtra("page", 1));
        isLeaved = false;
      } else{
    	comments = messageComment.getMessages();
    	commentsAdapter.notifyDataSetChanged();
      }
    } else{
      // List mode always starts again at page 1, relying on onPause having emptied the list.
      getCommentList(1);
    }
  }
  
  @Override
  protected void onPause() {
    // Paging restarts from page 1 on every resume, so the list and footer are reset here to avoid
    // duplicating items. A message view's list is the comment's own messages and stays.
    clickCount = 1;
    footerView.setVisibility(View.GONE);
    // Only the paged list is cleared, since in message mode the list is the comment's own
    // messages.
    if ((commentId == -1) && (comments != null) && (comments.size() > 0)) {
      comments.clear();
      commentsAdapter.notifyDataSetChanged();
    }
    
    super.onPause();
  }
  
  private void showProgressDialog() {
    dialog = new ProgressDialog(ToiletCommentListActivity.this);      
    dialog.setMessage(getResources().getString(R.string.loading_data));
    dialog.setCancelable(false);
    dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
    // Cancel dismisses the dialog and cancels the request in flight, if one was started.
    dialog.setButton(getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (restClient != null)
              restClient.cancel(true);              
          }        
        });
    dialog.show();
  }
  
  private void getCommentList(int pageNum) {
    // Only the first page gets a blocking dialog; footer loads show progress in the footer text
    // instead.
    if (clickCount == 1)
      showProgressDialog();
    
    restClient = ClientAdapter.getComments(toiletId, pageNum, new RESTCallback() {
      @Override
      public void onFinished(String result) {
        if (result != null) {
          try {
            JSONObject json = new JSONObject(result);
            // The reply must hold "page_total" and "comments"; a missing key throws and is then
            // handled like a failed request.
            totalPage = json.getInt("page_total");
            JSONArray array = json.getJSONArray("comments");
            int length = array.length();
            for (int i = 0; i < length; ++i) {
              Comment comment = new Comment(array.optJSONObject(i));
              // Appended, so pages add up below the ones already shown.
              comments.add(comment);
            }
            
            // In message mode the fetched page is searched for the comment and the list becomes
            // that comment's messages.
            if (commentId != -1)
              comments = getMessageById(comments, commentId);
            
            commentsAdapter.notifyDataSetChanged();
            
            // E.g. with page_total 3, page 2 leaves the footer showing "more", while page 3 hides
            // it.
            if (totalPage > pageNum) {
              footerView.setVisibility(View.VISIBLE);
              footerText.setText(getResources().getString(R.string.more));
            } else {
              footerView.setVisibility(View.GONE);
            }         
          } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be read is undone like a failed one.
            result = null;
          }
        }
        if (result == null) {
          // A failed footer load steps clickCount back so the next tap asks for the same page
          // again; a failed first page only shows the toast.
          if (clickCount != 1) {
            --clickCount;
            footerText.setText(getResources().getString(R.string.more));
          }
          
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
        }
        // Dismissed under the same condition that showed it, so footer loads never touch the
        // dialog.
        if (clickCount == 1) {
          if (dialog != null)
            dialog.dismiss();
        }
      }      
    });
  }
  
  /**
   * Returns an empty list when no comment has the given id, and leaves the title unchanged in that
   * case. A found comment becomes the shown one, so a later resume shows its fresh messages.
   */
  private List<Comment> getMessageById(List<Comment> comments, long cid) {
    List<Comment> messages = new ArrayList<Comment>();
    for (Comment comment : comments) {
      // If several comments share the id, the last one found wins.
      if (cid == comment.getmCid()) {
        messages = comment.getMessages();
        messageComment = comment;
        mCommentTitle.setText(getResources().getString(R.string.leave_message)+"("+messages.size()+")");
      }
    }
    return messages;
  }
  
  /**
   * Reads the outer comments field on every call rather than holding a list of its own.
   */
  private class CommentsAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return comments.size();
    }

    @Override
    public Comment getItem(int position) {
      return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row id is the comment id.
      return comments.get(position).getmCid();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Comment rs = getItem(position);
		// Recycled rows reuse the holder stored in their tag instead of inflating and looking
		// views up again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.toilet_comment_list_item, null);
			holder.avatar_head = (ImageView) convertView
					.findViewById(R.id.avatar_head);
			holder.avatar_body = (ImageView) convertView
					.findViewById(R.id.avatar_body);
			holder.nickName = (TextView) convertView.findViewById(R.id.nick_name);
			holder.content = (TextView) convertView
					.findViewById(R.id.comment_content);
			holder.messageCount = (TextView) convertView.findViewById(R.id.leave_message_count);
			holder.messageImg = (ImageView)convertView.findViewById(R.id.message_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String avatars=rs.getAvatar();
		// The literal text "null" is treated like a missing avatar and falls back to the first
		// images.
		if(avatars!=null&&!"null".equals(avatars)){
			String[] avatarArray=avatars.substring(0, rs.getAvatar().indexOf(".")).split("_");
			if(avatarArray!=null&&avatarArray.length>=2){
			  int head=Integer.parseInt(avatarArray[0]);
			  int body=Integer.parseInt(avatarArray[1]);
			  
			  head=head-1;
			  body=body-1;
			  if(head<0){
			  	head=0;
			  }
			  if(body<0){
			    body=0;
			  }
			
			  holder.avatar_head.setImageResource(SetPersonalActivity.tou[head]);
			  holder.avatar_body.setImageResource(SetPersonalActivity.shen[body]);
			 }
		}else{
			holder.avatar_head.setImageResource(SetPersonalActivity.tou[0]);
			holder.avatar_body.setImageResource(SetPersonalActivity.shen[0]);
		}
		if(rs.getmContent()!=null&&!"null".equals(rs.getmContent())){
			holder.content.setText(rs.getmContent());
		}else{
			holder.content.setText("");
		}
		if(rs.getmNickName()!=null&&!"null".equals(rs.getmNickName())){
			holder.nickName.setText(rs.getmNickName());
		}else{
			holder.nickName.setText("");
		}
		holder.messageCount.setText(String.valueOf(rs.getmLeaveMessageCount()));
		// Messages have no messages of their own, so the count and its icon are hidden in message
		// mode.
		if(commentId!=-1){
			holder.messageImg.setVisibility(View.GONE);
			holder.messageCount.setVisibility(View.GONE);
		}else{
			holder.messageImg.setVisibility(View.VISIBLE);
			holder.messageCount.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
  }
  /**
   * Caches a row's child views; it is stored as the row's tag by getView.
   */
  final class ViewHolder {
      private ImageView avatar_head;
	  private ImageView avatar_body;
	  private TextView nickName;
	  private TextView content;
	  private TextView messageCount;
	  private ImageView messageImg;
	}
}
