package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NoBodyReason;

/**
 * One step of a network request; the steps of one request share its id. A supplement carries the
 * body of an earlier step and replaces it when the events are written out.
 */
public class NetworkEvent extends Event {
    public String id;
    public String type;
    public String url;
    public String method;
    public String error;
    public Integer status;
    public long size;
    public Boolean is_from_cache;
    public NoBodyReason no_body_reason;
    public NetworkEventGeneralCustom custom;
    public transient boolean isSupplement;

    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public NetworkEvent(NetworkEvent other) {
        super(other.timestamp);
        id = other.id;
        type = other.type;
        url = other.url;
        method = other.method;
        error = other.error;
        status = other.status;
        size = other.size;
        is_from_cache = other.is_from_cache;
        no_body_reason = other.no_body_reason;
        custom = other.custom == null ? null : new NetworkEventGeneralCustom(other.custom);
        isSupplement = other.isSupplement;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
