/*
 * Models the 360 news channel list answer: data holds one DataBean per channel, each exposing the
 * fields c and t through getters only.
 */
package zykj.com.translate.bean;

import java.util.List;

/**
 * 360新闻频道接口的返回
 */
public class NewsTabBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /** 频道 */
        private String c;
        /** 频道名称 */
        private String t;

        public String getC() {
            return c;
        }

        public String getT() {
            return t;
        }
    }
}
