/*
 * Wraps one parsed channel with a mutable selection flag, so a channel list can track which
 * channels are picked without changing the parsed DataBean.
 */
package zykj.com.translate.bean;

/**
 * 频道和它是否被选中
 */
public class NewsTabBeanComprehensive {
    private boolean checked;
    private NewsTabBean.DataBean dataBean;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public NewsTabBean.DataBean getDataBean() {
        return dataBean;
    }

    public void setDataBean(NewsTabBean.DataBean dataBean) {
        this.dataBean = dataBean;
    }
}
