/*
 * Immutable event pairing a URL with a status code; both values are set once in the constructor
 * and afterwards only read.
 */
package com.quaretix.mobile.autoupdate.event;

/**
 * 版本检查结束后加载网页的事件：status 为 1 时加载 url，否则提示网络错误
 */
public class LoadUrlEvent {

    private String url;
    private int status;

    public LoadUrlEvent(String url, int status) {
        this.url = url;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }
}
