/*
 * Models the column tag answer: each DataBean pairs a numeric tag id with its name, and
 * ColumnFragment uses the list to build one page per tag.
 */
package zykj.com.translate.bean.column;

import java.util.List;

/**
 * 专栏标签接口的返回（status为"0"时成功）
 */
public class TagsBean {
    private String status;
    private List<DataBean> data;

    public String getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /** 标签id，即文章列表的tagId */
        private int id;
        /** 标签名称 */
        private String tag_name;

        /**
         * ColumnFragment appends "" to this int to make the String tagId argument of each
         * ColumnListFragment.
         */
        public int getId() {
            return id;
        }

        public String getTag_name() {
            return tag_name;
        }
    }
}
