/*
 * Field-only model for a dictation JSON result; the field names must match the JSON keys exactly
 * to be filled.
 */
package zykj.com.translate.utils.kdxf;

import java.util.List;

/**
 * 讯飞听写结果（iat的json）：ws为分词，每个分词的cw[0].w为识别出的文字
 */
public class VoiceBean {
    public List<WsBean> ws;

    public static class WsBean {
        public List<CwBean> cw;
    }

    public static class CwBean {
        public String w;
    }
}
