package zykj.com.translate;

/**
 * 全局配置：语言对、各引擎的语言代码和在线参数的开关。
 */
public class Config {
    /** 360新闻的access token，为null时先去获取 */
    public static String ACCESS_TOKEN = null;

    /** 百度翻译的语言代码 */
    public static String FROM = "zh";
    public static String TO = "en";

    /** 讯飞听写的语言和口音，为空时该语言不支持讯飞听写 */
    public static String KDXF_FROM = "zh_cn";
    public static String KDXF_ACCENT = "mandarin";
    /** 讯飞发音人，为空字符串时改用Nuance发音 */
    public static String KDXF_VOICE_NAME = "catherine";

    /** Nuance发音和听写的语言，为空时不支持 */
    public static String NAUANCE_LANGUAGE = "";
    public static String NAUANCE_LANGUAGE_FROM = "";

    /** 当前语言对的中文名称 */
    public static String ocrFrom = "中文";
    public static String ocrTo = "英语";

    /** "1"时按翻译次数弹插屏，评价后改为"0" */
    public static String SHOU_PRAISE = "1";

    /** 在线参数IsShowAd，"1"时显示广点通原生广告 */
    public static String SHOW_GDT_YUANSHENG = null;

    /** 百度翻译的key，由GetKeyUtils从key服务获取 */
    public static String BAIDU_APP_ID = "";
    public static String BAIDU_APP_SECRET = "";
}
