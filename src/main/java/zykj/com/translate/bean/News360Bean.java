/*
 * Models the 360 news list answer: the top-level data object holds a res list with one ResBean per
 * news item. Every field is private and has only a getter, with no setter or constructor, so
 * values can only be filled by a field-based JSON mapper.
 */
package zykj.com.translate.bean;

import java.util.List;

/**
 * 360新闻列表接口的返回
 */
public class News360Bean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Nothing here creates this list, so it stays null until the answer fills it.
         */
        private List<ResBean> res;

        public List<ResBean> getRes() {
            return res;
        }

        public static class ResBean {
            /** 新闻网址 */
            private String u;
            /** 标题 */
            private String t;
            /** 来源 */
            private String f;
            /** 发布时间，秒 */
            private String showtime;
            /** 图片网址，多张用|分隔 */
            private String i;

            public String getU() {
                return u;
            }

            public String getT() {
                return t;
            }

            public String getF() {
                return f;
            }

            public String getShowtime() {
                return showtime;
            }

            /**
             * Returns the raw joined string, so splitting it is the caller's job; because | is a
             * regex metacharacter, String.split needs "\\|", and "a|b" then yields two entries.
             */
            public String getI() {
                return i;
            }
        }
    }
}
