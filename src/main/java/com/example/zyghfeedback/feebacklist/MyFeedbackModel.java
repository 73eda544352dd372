/*
 * Holds one row of the user's feedback list as read-only data. Every field is set once by the
 * constructor and exposed only through getters, with no setters. Times come in two forms,
 * createTime as text and feedbackTime as a long, and the three picture fields are kept separately.
 */
package com.example.zyghfeedback.feebacklist;

/**
 * 我的反馈列表的一条（最新一条回复：message、createTime、source、type、read）
 */
public class MyFeedbackModel {

	private String serialNumber;
	private String createTime;
	private int state;
	private String message;
	private String content;
	private String read;
	private String type;
	private String source;
	private long feedbackTime;
	private String img1;
	private String img2;
	private String img3;

	/**
	 * Arguments are stored as given, with no null checks or copies, so a missing picture is
	 * whatever value the caller passes.
	 */
	public MyFeedbackModel(String serialNumber, String createTime, int state, String message, String content,
			String read, String type, String source, long feedbackTime, String img1, String img2, String img3) {
		this.serialNumber = serialNumber;
		this.createTime = createTime;
		this.state = state;
		this.message = message;
		this.content = content;
		this.read = read;
		this.type = type;
		this.source = source;
		this.feedbackTime = feedbackTime;
		this.img1 = img1;
		this.img2 = img2;
		this.img3 = img3;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	public String getContent() {
		return content;
	}

	public String getRead() {
		return read;
	}

	public String getType() {
		return type;
	}

	public String getSource() {
		return source;
	}

	public long getFeedbackTime() {
		return feedbackTime;
	}

	public String getImg1() {
		return img1;
	}

	public String getImg2() {
		return img2;
	}

	public String getImg3() {
		return img3;
	}
}
