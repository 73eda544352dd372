/*
 * Binds each MyFeedbackModel in a list shared with the owning activity into an item row showing
 * the user's text, its time and a latest-reply section. The reply section is hidden for a "null"
 * message and replaced by a grey placeholder; otherwise it shows who wrote the reply, the text or
 * an image marker, and a read or unread badge. Row taps and long presses are forwarded to an
 * optional OnItemClickLitener that must be set before rows are bound.
 */
package com.example.zyghfeedback.feebacklist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.zyghfeedback.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

	private List<MyFeedbackModel> mydata;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView tv_date;
		TextView tv_reply;
		TextView tv_who;
		TextView tv_text;
		TextView tv_date1;
		TextView tv_reply1;
		TextView tv_who1;
		TextView tv_text1;
		RelativeLayout rl_new;
		TextView tv_text2;
		TextView tv_solve;

		public ViewHolder(View view) {
			super(view);
			tv_date = (TextView) view.findViewById(R.id.tv_date);
			tv_reply = (TextView) view.findViewById(R.id.tv_reply);
			tv_who = (TextView) view.findViewById(R.id.tv_who);
			tv_text = (TextView) view.findViewById(R.id.tv_text);
			tv_date1 = (TextView) view.findViewById(R.id.tv_date1);
			tv_reply1 = (TextView) view.findViewById(R.id.tv_reply1);
			tv_who1 = (TextView) view.findViewById(R.id.tv_who1);
			tv_text1 = (TextView) view.findViewById(R.id.tv_text1);
			rl_new = (RelativeLayout) view.findViewById(R.id.rl_new);
			tv_text2 = (TextView) view.findViewById(R.id.tv_text2);
			tv_solve = (TextView) view.findViewById(R.id.tv_solve);
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy, so the caller's later changes show after a
	 * notify call.
	 */
	public MyAdapter(List<MyFeedbackModel> mydata) {
		this.mydata = mydata;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		MyFeedbackModel myFeedback = mydata.get(position);
		holder.tv_date.setText(getUserDate(myFeedback.getFeedbackTime()));
		holder.tv_reply.setText(myFeedback.getRead());
		holder.tv_who.setText(myFeedback.getSource());
		holder.tv_text.setText(myFeedback.getContent());
		// Both branches set visibility because recycled holders would otherwise keep the previous
		// row's state.
		if (myFeedback.getState() == 1) {
			holder.tv_solve.setVisibility(View.VISIBLE);
		} else {
			holder.tv_solve.setVisibility(View.GONE);
		}
		// org.json getString returns the text "null" for a JSON null, so this literal is how an
		// absent reply arrives.
		if (myFeedback.getMessage().equals("null")) {
			holder.rl_new.setVisibility(View.GONE);
			holder.tv_text2.setVisibility(View.VISIBLE);
			holder.tv_text2.setTextColor(0xffbebebe);
			// Padding values are raw pixels, in the order left, top, right, bottom.
			holder.tv_text2.setPadding(14, 6, 14, 6);
			holder.tv_text2.setText("暂无回复");
		} else {
			holder.rl_new.setVisibility(View.VISIBLE);
			holder.tv_text2.setVisibility(View.GONE);
			if (myFeedback.getCreateTime().equals("null")) {
				holder.tv_date1.setText(0 + "");
			} else {
				// createTime must be milliseconds as digits or the text "null"; anything else
				// makes parseLong throw while binding.
				holder.tv_date1.setText(getUserDate(Long.parseLong(myFeedback.getCreateTime())));
			}

			if (myFeedback.getSource().equals("0")) {
				holder.tv_who1.setText("我:");
				holder.tv_who1.setTextColor(0xff333333);
				String message = myFeedback.getMessage();
				// Splits on a literal dot and tests the last piece, e.g. "pic/a.png" gives
				// ["pic/a", "png"] and shows "[图片]"; the test is case-sensitive, so "A.PNG" shows
				// as text.
				String parts[] = message.split("\\.");
				int last = parts.length - 1;
				if (!parts[last].equals("png") && !parts[last].equals("jpg")) {
					holder.tv_text1.setText(myFeedback.getMessage());
					holder.tv_text1.setTextColor(0xff333333);
				} else {
					//图片标识
					holder.tv_text1.setText("[图片]");
					holder.tv_text1.setTextColor(0xff333333);
				}

			} else {
				String message = myFeedback.getMessage();
				String parts[] = message.split("\\.");
				int last = parts.length - 1;
				if (!parts[last].equals("png") && !parts[last].equals("jpg")) {
					holder.tv_text1.setText(myFeedback.getMessage());
					holder.tv_text1.setTextColor(0xff5973f6);
				} else {
					//图片标识
					holder.tv_text1.setText("[图片]");
					holder.tv_text1.setTextColor(0xff5973f6);
				}
				holder.tv_who1.setText("客服:");
				holder.tv_who1.setTextColor(0xff5973f6);
			}
			// Source "0" clears the badge; source "1" gets an unread or read badge from the read
			// flag; any other source gets the grey placeholder.
			if (!myFeedback.getSource().equals("0")) {
				if (myFeedback.getSource().equals("1") && myFeedback.getRead().equals("0")) {
					holder.tv_reply1.setTextColor(0xfffefefe);
					holder.tv_reply1.setPadding(14, 0, 14, 0);
					holder.tv_reply1.setBackgroundResource(R.drawable.unread);
					holder.tv_reply1.setText("未读");
				} else if (myFeedback.getSource().equals("1") && myFeedback.getRead().equals("1")) {
					holder.tv_reply1.setTextColor(0xfffefefe);
					holder.tv_reply1.setPadding(14, 0, 14, 0);
					holder.tv_reply1.setBackgroundResource(R.drawable.read);
					holder.tv_reply1.setText("已读");
				} else {
					holder.tv_reply1.setTextColor(0xffbebebe);
					holder.tv_reply1.setPadding(14, 0, 14, 0);
					holder.tv_reply1.setBackgroundResource(R.drawable.read);
					holder.tv_reply1.setText("暂无回复");
				}
			} else {
				// Resource 0 removes the background, clearing a badge left on a recycled holder.
				holder.tv_reply1.setBackgroundResource(0);
				holder.tv_reply1.setText("");
			}
		}
		// 如果设置了回调，则设置点击事件
		if (mOnItemClickLitener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position at click time rather than the bound position, which can
					// be stale after items move without a rebind.
					int position = holder.getLayoutPosition();
					mOnItemClickLitener.onItemClick(holder.itemView, position);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int position = holder.getLayoutPosition();
					mOnItemClickLitener.onItemLongClick(holder.itemView, position);
					// Returning false leaves the long press unconsumed, so the normal click can
					// still fire when the finger lifts.
					return false;
				}
			});
		}
	}

	public static String getUserDate(long time) {
		// A new formatter per call, using the device's default locale and time zone; time is epoch
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(time));
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty.
		return mydata == null ? 0 : mydata.size();
	}

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	private OnItemClickLitener mOnItemClickLitener;

	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}
}
