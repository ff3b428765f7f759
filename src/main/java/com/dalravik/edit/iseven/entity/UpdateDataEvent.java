package com.dalravik.edit.iseven.entity;

/**
 * Posted on EventBus after a new file is saved, so lists of the user's works load again.
 */
public class UpdateDataEvent {
}
