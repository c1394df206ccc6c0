package com.melnelor.dcc.security.api.account;

/**
 * Stand-in for the security module's event that tells listeners the organisation data changed.
 * Published through Spring's event publisher as a payload event, so its source may be null.
 */
public class OrgChangedEvent {

    private final Object source;

    public OrgChangedEvent(Object source) {
        this.source = source;
    }
}
