package com.bralara.classmessenger.io.model;

import java.util.Arrays;

/**
 * Attachment sent as part of a message
 */
public class Attachment
{
   /**
    * After setAttachment, type holds one of these two values. Fields of the other kind are never
    * cleared, so reusing an instance can leave stale values.
    */
   public static final String ATTACHMENT_TYPE_DOCUMENT = "document";
   public static final String ATTACHMENT_TYPE_IMAGE    = "image";

   private static final String[] DOCUMENT_EXTENSIONS =
           {"pdf", "docx", "pptx", "xlsx", "xls", "ppt", "doc", "csv", "txt", "rtf"};

   public String type;                 // Attachment type (document or image)
   public String imageName;            // Image name
   public String imagePath;            // Image saved on device in this location
   public String documentFileName;     // Document file name
   public String documentFileType;     // Document file type (PDF, Word Doc, etc.)
   public String documentRawText;      // Document file name/path in raw text

   /**
    * Handle an attachment set by a user in a message. Will either be an image
    * or a document, decided by the file extension.
    * @param rawAttachmentText Finds/sets attached image name, or path and file name of document path.
    */
   public void setAttachment(String rawAttachmentText)
   {
      // Parse the file extension
      String fileExtension = "";
      // rawAttachmentText must not be null. i > 0 means no dot or a leading dot (".pdf") gives an
      // empty extension, which is then treated as an image. Example: "Notes.Final.PDF" gives
      // "pdf".
      int i = rawAttachmentText.lastIndexOf('.');
      if (i > 0)
         fileExtension = rawAttachmentText.substring(i + 1).toLowerCase();

      // Default is an image attachment.
      if (Arrays.asList(DOCUMENT_EXTENSIONS).contains(fileExtension))
      {
         // Document Attachment
          type = ATTACHMENT_TYPE_DOCUMENT;
          // Keeps the full text; documentFileName later takes the part after the last '/', e.g.
          // "docs/week1/report.pdf" gives "report.pdf".
          documentRawText = rawAttachmentText;

          // Parse the file type
          if (fileExtension.equals("pdf"))
          {
             documentFileType = "PDF Document";
          }
          else if (fileExtension.equals("csv"))
          {
             documentFileType = "CSV Spreadsheet";
          }
          else if (fileExtension.equals("xls"))
          {
             documentFileType = "Excel Spreadsheet";
          }
          else if (fileExtension.equals("xlsx"))
          {
             documentFileType = "Excel Spreadsheet";
          }
          else if (fileExtension.equals("rtf") || fileExtension.equals("txt"))
          {
             documentFileType = "Text Document";
          }
          else if (fileExtension.equals("doc"))
          {
             documentFileType = "Word Document";
          }
          else if (fileExtension.equals("docx"))
          {
             documentFileType = "Word Document";
          }
          else if (fileExtension.equals("ppt"))
          {
             documentFileType = "PowerPoint";
          }
          else if (fileExtension.equals("pptx"))
          {
             documentFileType = "PowerPoint";
          }

          // Parse just the file name
          if (rawAttachmentText.contains("/"))
             documentFileName = rawAttachmentText.substring(rawAttachmentText.lastIndexOf("/") + 1, rawAttachmentText.length());
          else
             documentFileName = rawAttachmentText;
      }
      else
      {
           // Image Attachment
         type = ATTACHMENT_TYPE_IMAGE;
         // The raw text is taken as a file name inside the app's saved_images directory, without
         // further parsing.
         imagePath = "data/data/com.bralara.classmessenger/saved_images/" + rawAttachmentText;
         imageName = rawAttachmentText;
      }
   }

   @Override
   public String toString()
   {
      return "{Attachment: type=" + type +
                          ", imageName="+ imageName +
                          ", documentFileName="+ documentFileName +
                          ", documentFileType="+ documentFileType;
   }
}
