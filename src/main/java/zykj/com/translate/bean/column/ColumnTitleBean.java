/*
 * Models the column article list answer: status is kept as a string, and data holds one DataBean
 * per article with its id, tag, like count, title and creation time. There are getters only, so
 * values come solely from the parsed answer.
 */
package zykj.com.translate.bean.column;

import java.util.List;

/**
 * 专栏文章列表接口的返回（status为"0"时成功）
 */
public class ColumnTitleBean {
    private String status;
    private List<DataBean> data;

    public String getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /** 文章id */
        private int id;
        /** 标签名称 */
        private String tag_name;
        /** 标签图片路径，以"/"开头 */
        private String tag_img;
        /** 喜欢数 */
        private int likes;
        private String title;
        private String create_time;

        /**
         * Primitive ints default to 0, so an id or likes value missing from the answer reads as 0
         * rather than null.
         */
        public int getId() {
            return id;
        }

        public String getTag_name() {
            return tag_name;
        }

        /**
         * Because the path already begins with "/", joining it to a base that also ends with "/"
         * would produce a double slash.
         */
        public String getTag_img() {
            return tag_img;
        }

        public int getLikes() {
            return likes;
        }

        public String getTitle() {
            return title;
        }

        public String getCreate_time() {
            return create_time;
        }
    }
}
