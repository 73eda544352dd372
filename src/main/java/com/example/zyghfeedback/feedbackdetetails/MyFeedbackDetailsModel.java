/*
 * Holds one entry of a feedback conversation for the details list. Every field except no is fixed
 * by the constructor. no starts true for each new instance, and only setNo changes it;
 * FeedbackDetails calls setNo(false) after the user answers yes to a tips entry.
 */
package com.example.zyghfeedback.feedbackdetetails;

/**
 * 反馈详情的一条消息。source：0 用户，1 客服，3 标题；type：1 图片，2 tips
 */
public class MyFeedbackDetailsModel {

    private String source;
    private String type;
    /**
     * Kept as text because the server's isValid value is read with getString.
     */
    private String isValid;
    private int state;
    private boolean no = true;//用户还没有点击是/否
    private String message;
    private long createTime;
    private String img1;
    private String img2;
    private String img3;

    public MyFeedbackDetailsModel(String source, String type, String isValid, int state, String message,
                                  long createTime, String img1, String img2, String img3) {
        this.source = source;
        this.type = type;
        this.isValid = isValid;
        this.state = state;
        this.message = message;
        this.createTime = createTime;
        // FeedbackDetails fills these from intent extras for the title row and with the text null
        // for server messages.
        this.img1 = img1;
        this.img2 = img2;
        this.img3 = img3;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public String getIsValid() {
        return isValid;
    }

    public int getState() {
        return state;
    }

    public boolean isNo() {
        return no;
    }

    public void setNo(boolean no) {
        this.no = no;
    }

    public String getMessage() {
        return message;
    }

    public long getCreateTime() {
        return createTime;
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
