/*
 * Model of a class message event whose fields are all Strings, including counts and dates. Each
 * starts as an empty string, so a field that is never assigned reads as "" rather than null.
 */
package com.bralara.classmessenger.io.model;

/**
 * Event message (class message)
 */
public class CMEvent
{
   public String eventid="";
   public String rootmsgid="";
   public String msgbody="";
   public String recipients="";
   public String msgtype="";
   public String status="";
   public String recurrencetype="";
   public String recurrencecount="";
   public String poster="";
   public String sentcount="";
   public String origsenddate="";
   public String nextsenddate="";
   public String senderid="";
   public String createdat="";
   public String updatedat="";

   @Override
   public String toString()
   {
      // Prints every field in one braced line, with no quoting, so an empty value shows as nothing
      // after its "=".
      return "{Event: eventid=" + eventid +
              ", rootmsgid=" + rootmsgid +
              ", msgbody=" + msgbody +
              ", recipients=" + recipients +
              ", msgtype=" + msgtype +
              ", status=" + status +
              ", recurrencetype=" + recurrencetype +
              ", recurrencecount=" + recurrencecount +
              ", poster=" + poster +
              ", sentcount=" + sentcount +
              ", origsenddate=" + origsenddate +
              ", nextsenddate=" + nextsenddate +
              ", senderid=" + senderid +
              ", createdat=" + createdat +
              ", updatedat=" + updatedat + "}";
   }
}
