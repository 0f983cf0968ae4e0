package com.bralara.classmessenger.io.model;

import java.util.ArrayList;

/**
 * An event (class message) together with the list of its
 * associated messages.
 */
public class CMEventAndMessages
{
     /**
      * Pairs one event with its messages; both fields are null until assigned.
      */
     public CMEvent cmevent;
     public ArrayList<Message> event_msgs;
}
