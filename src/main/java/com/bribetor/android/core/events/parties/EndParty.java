package com.bribetor.android.core.events.parties;

/**
 * Event that is dispatched to subscribed receivers when the current party ends
 */
public class EndParty
{
}
