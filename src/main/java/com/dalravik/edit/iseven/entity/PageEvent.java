package com.dalravik.edit.iseven.entity;

/**
 * Posted on EventBus to ask the main screen to show one of its tabs; page is the tab's index.
 */
public class PageEvent {

    private final int page;

    public PageEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
