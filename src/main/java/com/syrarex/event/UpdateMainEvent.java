/*
 * A plain message object: the sender fills the type, log entry and uid in one constructor call,
 * and the receiver reads the public fields, using whichever ones mType calls for.
 */
package com.syrarex.event;

import com.entity.LogItemInfo;

/**
 * Posted by the log panel to the main screen: show the newest interception in the status line,
 * show the default line, or change an app's locked switch (by uid) or all of them.
 */
public class UpdateMainEvent {

    public enum EventType {
        UPDATEEVENT, NONEVENT, CLOSESINGLE, OPENSINGLE, CLOSEALLLOCKED, OPENALLLOCKED
    }

    public EventType mType;
    public LogItemInfo mInfo;
    public int mUid;

    public UpdateMainEvent(EventType type, LogItemInfo info, int uid)
    {
        mType = type;
        mInfo = info;
        mUid = uid;
    }
}
