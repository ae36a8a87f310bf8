/*
 * Progress event created by getInstance, which returns a new object for each call with the
 * percentage stored; receivers read it back through getProgress.
 */
package com.quaretix.mobile.autoupdate.event;

/**
 * html 压缩包下载进度事件（百分比）
 */
public class VersionUpdateProgressEvent {

    private int progress;

    public static VersionUpdateProgressEvent getInstance(int progress) {
        VersionUpdateProgressEvent event = new VersionUpdateProgressEvent();
        event.progress = progress;
        return event;
    }

    public int getProgress() {
        return progress;
    }
}
