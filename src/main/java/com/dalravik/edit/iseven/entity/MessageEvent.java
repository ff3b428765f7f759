/*
 * Carries one of three fixed flags and can only be built through the static factories, because
 * both constructors are private. Each is* method compares the stored flag with one constant, so
 * exactly one of them returns true. hasPermissions is set only by refreshMain2Event and is false
 * for the other two kinds.
 */
package com.dalravik.edit.iseven.entity;

public class MessageEvent {

    private static final String flagRefreshMain2 = "refreshMain2";
    private static final String flagRefreshUser = "refreshUser";
    private boolean hasPermissions;
    private final String flag;

    private static final String flagSoundRecordTurn = "soundRecordTurn";

    private MessageEvent(String flag) {
        this.flag = flag;
    }


    private MessageEvent(String flag, boolean hasPermissions) {
        this.flag = flag;
        this.hasPermissions = hasPermissions;
    }

    public static MessageEvent refreshMain2Event(boolean hasPermissions) {
        return new MessageEvent(flagRefreshMain2, hasPermissions);
    }

    public static MessageEvent refreshUserEvent() {
        return new MessageEvent(flagRefreshUser);
    }

    public static MessageEvent soundRecordTurnEvent() {
        return new MessageEvent(flagSoundRecordTurn);
    }

    public boolean isHasPermissions() {
        return hasPermissions;
    }

    public boolean isRefreshMain2() {
        return flag.equals(flagRefreshMain2);
    }

    public boolean isRefreshUser() {
        return flag.equals(flagRefreshUser);
    }

    public boolean isSoundRecordTurn() {
        return flag.equals(flagSoundRecordTurn);
    }
}
