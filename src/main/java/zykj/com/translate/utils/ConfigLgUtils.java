/*
 * Maps each Chinese language name shown in the pickers to its flag data and to the code each
 * engine uses. A static block fills both maps once through add(), keyed by the same name.
 * configLuanguage and configPronunciation copy the codes for the chosen names into the static
 * fields of Config, which the translation, OCR, dictation and speech code read. The instance holds
 * no state, so getInstance only gives access to those two methods.
 */
package zykj.com.translate.utils;

import java.util.HashMap;
import java.util.Map;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.bean.LanguageFlagBean;

/**
 * 语言配置：界面上的中文语言名 → 国旗和各引擎（百度翻译、讯飞、Nuance）的语言代码。
 */
public class ConfigLgUtils {
    private static ConfigLgUtils instance = null;

    /** 语言名（选择框里显示的中文名）→ 语言 */
    public static Map<String, LanguageFlagBean> mapFlag = new HashMap<>();

    /** 语言名 → {百度代码, 讯飞听写语言, 讯飞口音, 讯飞发音人, Nuance语言} */
    private static Map<String, String[]> mapCode = new HashMap<>();

    static {
        // The add arguments are: name, native label, flag, dictation, pronunciation, then the
        // baidu, kdxf, accent, voice and nuance codes. Entries with kdxf codes leave nuance "", so
        // the KDXF engine handles them.
        add("自动检测", "自动检测", R.mipmap.ic_flag_automatic, true, true, "auto", "zh_cn", "mandarin", "xiaoyan", "");
        add("中文", "中文", R.mipmap.ic_flag_china, true, true, "zh", "zh_cn", "mandarin", "xiaoyan", "");
        // The KDXF accent stays empty for English; only the Chinese entries set mandarin or
        // cantonese.
        add("英语", "English", R.mipmap.ic_flag_en, true, true, "en", "en_us", "", "catherine", "");
        add("粤语", "粤语", R.mipmap.ic_flag_china, true, true, "yue", "zh_cn", "cantonese", "xiaomei", "");
        add("文言文", "文言文", R.mipmap.ic_flag_china, true, true, "wyw", "zh_cn", "mandarin", "xiaoyan", "");
        // From here on, most entries have empty KDXF fields and a nuance code, so both dictation
        // and speech for them go through Nuance.
        add("日语", "日本語", R.mipmap.ic_flag_jp, true, true, "jp", "", "", "", "jpn-JPN");
        add("韩语", "한국어", R.mipmap.ic_flag_kor, true, true, "kor", "", "", "", "kor-KOR");
        add("法语", "Français", R.mipmap.ic_flag_fra, true, true, "fra", "", "", "", "fra-FRA");
        add("西班牙语", "El español", R.mipmap.ic_flag_spa, true, true, "spa", "", "", "", "spa-ESP");
        add("泰语", "ภาษาไทย", R.mipmap.ic_flag_th, true, true, "th", "", "", "", "tha-THA");
        add("阿拉伯语", "عربي", R.mipmap.ic_flag_ar, true, true, "ara", "", "", "", "ara-XWW");
        add("俄语", "русский", R.mipmap.ic_flag_ru, true, true, "ru", "", "", "", "rus-RUS");
        add("葡萄牙语", "Português", R.mipmap.ic_flag_pt, true, true, "pt", "", "", "", "por-PRT");
        add("德语", "Deutsch", R.mipmap.ic_flag_de, true, true, "de", "", "", "", "deu-DEU");
        add("意大利语", "In Italiano", R.mipmap.ic_flag_it, true, true, "it", "", "", "", "ita-ITA");
        add("希腊语", "Ελληνική γλώσσα", R.mipmap.ic_flag_el, true, true, "el", "", "", "", "ell-GRC");
        add("荷兰语", "De Nederlandse", R.mipmap.ic_flag_nl, true, true, "nl", "", "", "", "nld-NLD");
        add("波兰语", "w języku polskim", R.mipmap.ic_flag_pl, true, true, "pl", "", "", "", "pol-POL");
        // Marked false for dictation and pronunciation, with every engine code empty except the
        // baidu one, so these languages can only be translated as text.
        add("保加利亚语", "на български език", R.mipmap.ic_flag_bul, false, false, "bul", "", "", "", "");
        add("爱沙尼亚语", "eesti", R.mipmap.ic_flag_est, false, false, "est", "", "", "", "");
        add("丹麦语", "dansk", R.mipmap.ic_flag_dan, true, true, "dan", "", "", "", "dan-DNK");
        add("芬兰语", "suomen", R.mipmap.ic_flag_fin, true, true, "fin", "", "", "", "fin-FIN");
        add("捷克语", "česky", R.mipmap.ic_flag_cs, true, true, "cs", "", "", "", "ces-CZE");
        add("罗马尼亚语", "în limba română", R.mipmap.ic_flag_rom, true, true, "rom", "", "", "", "ron-ROU");
        add("斯洛文尼亚语", "slovenski jezik", R.mipmap.ic_flag_slo, false, false, "slo", "", "", "", "");
        add("瑞典语", "svenska", R.mipmap.ic_flag_swe, true, true, "swe", "", "", "", "swe-SWE");
        add("匈牙利语", "magyar", R.mipmap.ic_flag_hu, true, true, "hu", "", "", "", "hun-HUN");
        add("繁体中文", "繁體中文", R.mipmap.ic_flag_china, true, true, "cht", "zh_cn", "mandarin", "xiaoyan", "");
        add("越南语", "Tiếng Việt", R.mipmap.ic_flag_vie, false, false, "vie", "", "", "", "");
    }

    private static void add(String ch, String language, int flag, boolean dictation, boolean pronunciation,
                            String baidu, String kdxf, String accent, String voice, String nuance) {
        // Both maps use the same key ch, so adding a name twice keeps only the last entry in each
        // map.
        mapFlag.put(ch, new LanguageFlagBean(language, flag, dictation, pronunciation, ch));
        // The array order (baidu, kdxf, accent, voice, nuance) is what the index reads in
        // configLuanguage and configPronunciation depend on.
        mapCode.put(ch, new String[]{baidu, kdxf, accent, voice, nuance});
    }

    public static ConfigLgUtils getInstance() {
        if (instance == null) {
            instance = new ConfigLgUtils();
        }
        return instance;
    }

    /**
     * 设置翻译的语言对：百度代码、拍照翻译用的语言名、源语言的听写引擎，以及目标语言的发音。
     * 讯飞能听写的语言用讯飞，其余能听写的用Nuance，不能听写的两者都为空。
     */
    public void configLuanguage(String from, String to) {
        // Both names must be keys registered in the static block; for an unknown name get returns
        // null, and the index read below throws a NullPointerException.
        String[] codeFrom = mapCode.get(from);
        String[] codeTo = mapCode.get(to);
        Config.FROM = codeFrom[0];
        Config.TO = codeTo[0];
        // The OCR fields receive the Chinese names themselves, not engine codes.
        Config.ocrFrom = from;
        Config.ocrTo = to;
        Config.KDXF_FROM = codeFrom[1];
        Config.KDXF_ACCENT = codeFrom[2];
        // For example, configLuanguage("中文", "日语") sets FROM "zh", TO "jp", KDXF_FROM "zh_cn",
        // KDXF_ACCENT "mandarin" and NAUANCE_LANGUAGE_FROM "". configPronunciation then sets
        // KDXF_VOICE_NAME "" and NAUANCE_LANGUAGE "jpn-JPN".
        Config.NAUANCE_LANGUAGE_FROM = codeFrom[4];
        configPronunciation(to);
    }

    /**
     * 设置朗读该语言所用的引擎：讯飞有发音人时用讯飞，否则KDXF_VOICE_NAME为空，由Nuance朗读；
     * 两者都没有时NAUANCE_LANGUAGE也为空（不支持发音）。
     */
    public void configPronunciation(String language) {
        String[] code = mapCode.get(language);
        Config.KDXF_VOICE_NAME = code[3];
        Config.NAUANCE_LANGUAGE = code[4];
    }
}
