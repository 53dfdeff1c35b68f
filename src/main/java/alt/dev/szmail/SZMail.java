/*
 * Stores one mail as an .eml file in a mail store, under a year/month/day directory taken from a
 * time-based UUID, and reads its headers back on demand. mailWithMessageInStore writes a new file,
 * and saveMessage calls it only when no envelope has the message's ID yet, then puts the mail on
 * the identity's queue; mailWithFileInStore wraps a file that already exists. Every header
 * accessor goes through message(), which parses the file lazily and holds the result only through
 * a weak reference; most accessors log failures and return null instead of throwing. Only the
 * store, the UUID and the account ID are serialized; the file, the parsed message and the cached
 * values are rebuilt when needed. Two nested filters, each loaded once from configuration, map
 * list headers to list addresses and reject messages whose headers start with configured spam
 * prefixes.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCollectionMap;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZUUID;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

///
// A mail.
///
public final class SZMail implements Externalizable
{
   /**
    * Milliseconds in one day: 1000*60*60*24 = 86,400,000, which still fits in an int. It turns the
    * gap between the sent and received dates into whole days.
    */
   private static final int TimeDifferenceBase = 1000 * 60 * 60 * 24; // msec/day

   /**
    * Whole days the sent date may differ from the latest Received date before sentDateForMessage
    * switches to the received date; read from configuration with 2 passed as the default. A value
    * of zero or less turns the check off.
    */
   private static final int TimeDifference = SZConfiguration.get(SZMail.class).get("time.difference",2);

   private static final String IdentifierSeparator = ".";

   /**
    * Suffix of every stored mail file; mailWithFileInStore also strips it from the file name to
    * get back the hex UUID.
    */
   private static final String Extension = ".eml";
   private static final String TextExtension = ".txt";

   ///
   // Directory filter for mail files.
   //
   // @return the filter.
   ///
   static FilenameFilter filter()
   {
      return Filter;
   }
   /**
    * One shared instance, so directory listings of a store see only names ending in the mail
    * suffix.
    */
   private static final FilenameFilter Filter = new SZFile.SuffixFilter(Extension);

   ///
   // Filter for unwanted (spam) messages.
   //
   // @return the filter.
   ///
   static MailFilter mailFilter()
   {
      // Calling into MailFilter first runs its static block, so the spam prefixes are loaded
      // before the instance is returned.
      return MailFilter.filter();
   }

   /**
    * Runs once when the class loads, before any message is parsed here. Turning off JavaMail's
    * strict text and address decoding lets malformed headers be read instead of failing, and
    * touching ListFilter makes its configuration load now rather than on the first listAddress
    * call.
    */
   static
   {
      System.setProperty("mail.mime.decodetext.strict","false");
      System.setProperty("mail.mime.address.strict","false");
      ListFilter.filter();
   }

   private static final long serialVersionUID = 2110008570848403727L;

   /**
    * Store whose directory holds the file; set by the factories or by readExternal, and setStore
    * rejects null.
    */
   private SZMailStore _store = null;
   /**
    * Identifier whose hex form is the file name and whose embedded time selects the date
    * directories; equals and hashCode depend on it alone.
    */
   private byte[] _uuid = null;
   private SZID _accountID = null;
   /**
    * Cached from the UUID by setUUID so that hashCode does no work; transient, and recomputed by
    * readExternal through setUUID.
    */
   private transient int _hashCode = 0;
   /**
    * Found lazily by file() and not serialized, so a deserialized mail rebuilds its path from the
    * store directory and the UUID.
    */
   private transient File _file = null;
   /**
    * Weak reference to the parsed message, so a large parsed mail can be garbage-collected and
    * then read again from disk by message().
    */
   private transient Reference/*MimeMessage*/ _message = null;
   private transient String _messageID = null;
   /**
    * Cache for textContent(): an empty string means the message was decoded and had no text, while
    * null means it has not been decoded yet or decoding failed.
    */
   private transient String _textContent = null;

   /**
    * Builds an ID from three sources in turn: the Message-ID header if it is present and not
    * blank; otherwise the hex of SZPart.digestPart wrapped in angle brackets with a fixed host
    * part, so messages with equal digests get equal IDs; otherwise the hex of a new UUID from
    * SZUUID.uuid(), which gives a different ID on every call. Errors while reading the header are
    * only logged.
    */
   public static String messageIDForMessage(MimeMessage theMessage)
   {
      if (theMessage != null)
      {
         String aValue = null;

         try
         {
            aValue = theMessage.getMessageID();

            // A blank header counts as absent, so the digest fallback runs for it too.
            if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;
         }
         catch (Exception exception)
         {
            SZLog.warning(exception);
         }

         if (aValue == null)
         {
            // The digest may be null; the UUID fallback below covers that case.
            byte[] theMD5 = SZPart.digestPart(theMessage);

            if (theMD5 != null)
            {
               String aMD5 = SZHexCoder.encode(theMD5);

               // Gives the ID the usual <local@host> shape of a Message-ID header, which
               // messageIDsWithString also requires (an '@' inside angle brackets).
               aValue = new StringBuffer().append("<").append(aMD5).append("@host.net").append(">").toString();
            }
         }

         if (aValue == null)
         {
            String aHexCode = SZHexCoder.encode(SZUUID.uuid());

            aValue = new StringBuffer().append("<").append(aHexCode).append("@host.net").append(">").toString();
         }

         return aValue;
      }
      else
      {
         throw new IllegalArgumentException("SZMail.messageIDForMessage: null message.");
      }
   }

   /**
    * Chooses the Sent date, then the latest Received date, then the current time. When both dates
    * exist and differ by more than TimeDifference whole days, the Received date wins. Example with
    * the default of 2: sent at 10:00 on the 1st and received at 11:00 on the 5th is a gap of 4
    * days and 1 hour, which truncates to 4, so the received date is used; a gap of 2 days and 23
    * hours truncates to 2 and keeps the sent date.
    */
   private static Date sentDateForMessage(Message theMessage,boolean doCurrentAsDefault)
   {
      if (theMessage != null)
      {
         Date aDate = null;

         try
         {
            // Read first because it serves both as the fallback and as the check against a sender
            // whose clock is off.
            Date aReceivedDate = receivedDateForMessage(theMessage);

            aDate = theMessage.getSentDate();

            if (aDate == null)
            {
               aDate = aReceivedDate;
            }

            if (aDate == null)
            {
               // When neither date exists, the current time is chosen here inside the try,
               // whatever doCurrentAsDefault says. The flag therefore decides the result only when
               // an exception left aDate null.
               aDate = new Date();
            }

            if (aDate != null)
            {
               if ((aReceivedDate != null) && (aDate.equals(aReceivedDate) == false))
               {
                  long aTime = aDate.getTime();
                  long anAbsoluteDelta = Math.abs(aReceivedDate.getTime() - aTime);

                  if (anAbsoluteDelta != 0)
                  {
                     // Integer division truncates, so the gap must reach TimeDifference + 1 full
                     // days before the received date replaces the sent date.
                     long aDays = anAbsoluteDelta / TimeDifferenceBase;

                     if ((TimeDifference > 0) && (aDays > TimeDifference))
                     {
                        aDate = aReceivedDate;
                     }
                  }
               }
            }
         }
         catch (Exception exception)
         {
            SZLog.warning(exception);
         }

         // Dates before the epoch are clamped to the epoch, so the UUID time and the date
         // directories built from this value are never negative.
         if ((aDate != null) && (aDate.getTime() < 0))
         {
            aDate = new Date(0); // Jan 1 1970 in UTC
         }

         if ((aDate == null) && (doCurrentAsDefault == true))
         {
            aDate = new Date();
         }

         return aDate;
      }
      else
      {
         throw new IllegalArgumentException("SZMail.sentDateForMessage: null message.");
      }
   }

   /**
    * Reads every Received header, parses the text after its last semicolon as a mail date, and
    * keeps the latest date found. Headers without a semicolon, or whose date fails to parse, are
    * skipped (parse failures are logged). Returns null when nothing parses, and clamps a pre-epoch
    * result to the epoch just as sentDateForMessage does.
    */
   private static Date receivedDateForMessage(Message theMessage) throws MessagingException
   {
      if (theMessage != null)
      {
         Date aDate = null;
         String[] aHeaders = theMessage.getHeader("Received");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            // A single formatter is reused for all the headers in this call.
            Format aFormatter = new MailDateFormat();

            for (int i = 0; i < aHeaders.length; i++)
            {
               String aValue = aHeaders[i];
               // The date is the text after the last semicolon, so semicolons earlier in the trace
               // line do not matter.
               int aSemicolon = aValue.lastIndexOf(';');

               if (aSemicolon >= 0)
               {
                  String aString = aValue.substring(aSemicolon + 1,aValue.length());
                  Date aNextDate = null;

                  try
                  {
                     aNextDate = (Date)aFormatter.parseObject(aString);
                  }
                  catch (ParseException exception)
                  {
                     SZLog.warning(exception);
                  }

                  // compareTo < 0 means the new date is later, so after the loop aDate holds the
                  // latest one.
                  if ((aNextDate != null) && ((aDate == null) || (aDate.compareTo(aNextDate) < 0)))
                  {
                     aDate = aNextDate;
                  }
               }
            }
         }

         if ((aDate != null) && (aDate.getTime() < 0))
         {
            aDate = new Date(0);
         }

         return aDate;
      }
      else
      {
         throw new IllegalArgumentException("SZMail.receivedDateForMessage: null message.");
      }
   }

   /**
    * Builds the path year/month/day/HEX.eml relative to the store directory, using the platform
    * separator. The numbers are appended as plain ints with no zero padding: a date with year
    * 2021, month value 3 and day value 5 gives 2021/3/5/ followed by the hex UUID and the suffix.
    * file() rebuilds this same path from the UUID's time.
    */
   private static String pathWithUUID(byte[] theUUID,SZDate theDate)
   {
      if (theUUID != null)
      {
         if (theDate != null)
         {
            int aYear = theDate.year();
            int aMonth = theDate.month();
            int aDay = theDate.day();

            StringBuffer aBuffer = new StringBuffer();

            aBuffer.append(aYear);
            aBuffer.append(File.separator);
            aBuffer.append(aMonth);
            aBuffer.append(File.separator);
            aBuffer.append(aDay);
            aBuffer.append(File.separator);
            aBuffer.append(SZHexCoder.encode(theUUID));
            aBuffer.append(Extension);

            return aBuffer.toString();
         }
         else
         {
            throw new IllegalArgumentException("SZMail.pathWithUUID: null date.");
         }
      }
      else
      {
         throw new IllegalArgumentException("SZMail.pathWithUUID: null uuid.");
      }
   }

   ///
   // Creates a mail with an existing file in a store.
   //
   // @param theFile
   // the file.
   // @param theStore
   // the store.
   //
   // @return the mail.
   ///
   public static SZMail mailWithFileInStore(File theFile,SZMailStore theStore) throws MessagingException, IOException
   {
      if (theFile != null)
      {
         if (theStore != null)
         {
            SZMail aMail = new SZMail();

            aMail.setStore(theStore);
            // The file is set directly, so file() never has to search the date directories for
            // this mail.
            aMail.setFile(theFile);
            // Gets the UUID back by stripping the suffix from the file name and hex-decoding the
            // rest, which undoes the last step of pathWithUUID.
            aMail.setUUID(SZHexCoder.decode(SZString.removeSuffix(theFile.getName(),Extension)));

            return aMail;
         }
         else
         {
            throw new IllegalArgumentException("SZMail.mailWithFileInStore: null store.");
         }
      }
      else
      {
         throw new IllegalArgumentException("SZMail.mailWithFileInStore: null file.");
      }
   }

   ///
   // Creates a mail in a store.
   //
   // @param theMessage
   // the message to write.
   // @param theStore
   // the store.
   //
   // @return the mail.
   ///
   public static SZMail mailWithMessageInStore(MimeMessage theMessage,SZMailStore theStore) throws MessagingException, IOException
   {
      if (theMessage != null)
      {
         if (theStore != null)
         {
            // Passing true guarantees a non-null date, which the UUID and the path below both
            // depend on.
            Date aDate = sentDateForMessage(theMessage,true);
            SZDate aSZDate = SZDate.dateWithDate(aDate);
            // The sent time is embedded in the UUID, so file() can later rebuild the same
            // directory path from the UUID alone.
            byte[] anUUID = SZUUID.uuidWithTime(aDate.getTime());
            String aPath = pathWithUUID(anUUID,aSZDate);
            File aDirectory = theStore.directory();
            File aFile = new File(aDirectory,aPath);
            File aParent = aFile.getParentFile();

            // Creates any missing year/month/day directories. If mkdirs fails, the
            // FileOutputStream below throws FileNotFoundException.
            if (aParent.exists() == false)
            {
               aParent.mkdirs();
            }

            OutputStream aStream = new FileOutputStream(aFile);
            OutputStream anOutputStream = new BufferedOutputStream(aStream);
            SZMail aMail = new SZMail();

            aMail.setStore(theStore);
            aMail.setUUID(anUUID);
            aMail.setFile(aFile);

            try
            {
               theMessage.writeTo(anOutputStream);
            }
            catch (Exception anException)
            {
               // A mail that can't be written is not kept in part.
               anOutputStream.close();
               aFile.delete();
               // The writing failure is passed on to the caller after the partial file has been
               // removed. Closing the buffered stream also closes the file stream inside it.
               throw anException;
            }

            // The flush pushes the last buffered bytes into the file before it is closed; closing
            // the inner stream a second time has no further effect.
            anOutputStream.flush();
            aStream.flush();
            anOutputStream.close();
            aStream.close();

            anOutputStream = null;
            aStream = null;

            return aMail;
         }
         else
         {
            throw new IllegalArgumentException("SZMail.mailWithMessageInStore: null store.");
         }
      }
      else
      {
         throw new IllegalArgumentException("SZMail.mailWithMessageInStore: null message.");
      }
   }

   /**
    * Writes and queues the message only when the identity's object store has no envelope with its
    * message-ID, so saving the same message again does nothing. A message without a Message-ID
    * header is looked up by the ID that messageIDForMessage builds for it.
    */
   public static void saveMessage(MimeMessage theMessage,SZAccount theAccount) throws IOException, MessagingException
   {
      if (theMessage != null)
      {
         if (theAccount != null)
         {
            SZIdentity anIdentity = theAccount.identity();
            SZStore anObjectStore = anIdentity.objectStore();

            if (SZEnvelope.envelopeWithMessageIDInStore(messageIDForMessage(theMessage),anObjectStore) == null)
            {
               SZMailStore aStore = anIdentity.mailStore();
               SZMail aMail = mailWithMessageInStore(theMessage,aStore);

               SZQueue aQueue = anIdentity.queue();

               // The account is attached before the mail is queued, so the mail on the queue
               // already carries its account ID.
               aMail.setAccountID(theAccount.id());
               aQueue.add(aMail);
            }
         }
         else
         {
            throw new IllegalArgumentException("SZMail.saveMessage: null account.");
         }
      }
      else
      {
         throw new IllegalArgumentException("SZMail.saveMessage: null message.");
      }
   }

   SZMailStore store()
   {
      return _store;
   }

   private void setStore(SZMailStore theStore)
   {
      if (theStore != null)
      {
         _store = theStore;
      }
      else
      {
         throw new IllegalArgumentException("SZMail.setStore: null value.");
      }
   }

   byte[] uuid()
   {
      return _uuid;
   }

   /**
    * Keeps _hashCode in step with the UUID. The array is stored as given, not copied.
    */
   private void setUUID(byte[] theUUID)
   {
      if (theUUID != null)
      {
         _uuid = theUUID;
         _hashCode = SZUUID.hashCode(_uuid);
      }
      else
      {
         throw new IllegalArgumentException("SZMail.setUUID: null value.");
      }
   }

   public SZID accountID()
   {
      return _accountID;
   }

   public void setAccountID(SZID theID)
   {
      if (theID != null)
      {
         _accountID = theID;
      }
      else
      {
         throw new IllegalArgumentException("SZMail.setAccountID: null value.");
      }
   }

   /**
    * Returns the cached file, or finds it from the store directory and the time inside the UUID.
    * It tries the path for that date, then for the day before, then for the day after. If none of
    * them exists, the day-after path is cached anyway, and inputStream() then reports it as not
    * found. Runs under the instance lock, so setFile and concurrent calls see one consistent
    * value.
    */
   public File file()
   {
      synchronized (this)
      {
         if (_file == null)
         {
            SZMailStore aStore = store();

            if (aStore != null)
            {
               File aDirectory = aStore.directory();
               byte[] anUUID = uuid();

               if (anUUID != null)
               {
                  // Example: a UUID made on day D first gives the path for D; a file stored under
                  // D-1 or D+1 is also found by the two retries.
                  long aTime = SZUUID.timeWithUUID(anUUID);
                  String aPath = pathWithUUID(anUUID,SZDate.dateWithTime(aTime));
                  File aFile = new File(aDirectory,aPath);

                  if (aFile.exists() == false)
                  {
                     aPath = pathWithUUID(anUUID,SZDate.dateWithTime(aTime).addYearMonthAndDay(0,0,-1));
                     aFile = new File(aDirectory,aPath);
                  }

                  if (aFile.exists() == false)
                  {
                     aPath = pathWithUUID(anUUID,SZDate.dateWithTime(aTime).addYearMonthAndDay(0,0,1));
                     aFile = new File(aDirectory,aPath);
                  }

                  // Cached even when no candidate exists, so later calls do not search again.
                  _file = aFile;
               }
               else
               {
                  throw new IllegalStateException("SZMail.file: null uuid.");
               }
            }
            else
            {
               throw new IllegalStateException("SZMail.file: null store.");
            }
         }
      }

      return _file;
   }

   private void setFile(File theFile)
   {
      synchronized (this)
      {
         _file = theFile;
      }
   }

   ///
   // Removes the message and the message enclosing directories if empty.
   ///
   void delete()
   {
      // At most 11 delete attempts are made (the counter is checked after each try); after that a
      // warning is logged and the loop gives up.
      File aFile = file();
      int anAttempts = 0;

      while (aFile.exists() == true)
      {
         aFile.delete();
         anAttempts++;

         if (anAttempts > 10)
         {
            SZLog.warning(new StringBuffer().append("Cannot delete ").append(aFile).toString());

            break;
         }
      }

      try
      {
         // Walks up from the file's directory toward the store directory and removes every
         // directory that is empty or cannot be listed. It stops on reaching the store directory,
         // which is never removed. Exceptions during the walk are only logged.
         File aStoreDirectory = store().directory();
         File aParent = aFile.getParentFile();

         while (aParent.equals(aStoreDirectory) == false)
         {
            String[] aList = aParent.list();

            if ((aList == null) || (aList.length == 0))
            {
               aParent.delete();
            }

            aParent = aParent.getParentFile();
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }
   }

   /**
    * The caller owns the returned stream and must close it. A missing file is reported as
    * IllegalStateException; FileNotFoundException comes only from opening the file itself.
    */
   public InputStream inputStream() throws FileNotFoundException
   {
      File aFile = file();

      if (aFile != null)
      {
         if (aFile.exists() == true)
         {
            FileInputStream aStream = new FileInputStream(aFile);

            return new BufferedInputStream(aStream);
         }
         else
         {
            throw new IllegalStateException(new StringBuffer().append("SZMail.inputStream: file not found: ").append(aFile).toString());
         }
      }
      else
      {
         throw new IllegalStateException("SZMail.inputStream: null file.");
      }
   }

   /**
    * Returns the cached parsed message while the weak reference still holds it; otherwise it
    * parses the file again and caches the result. The lookup and the parse run under the instance
    * lock, so two threads do not parse the same mail at once. Once callers drop the returned
    * object, a later call may have to parse again.
    */
   public MimeMessage message() throws MessagingException, FileNotFoundException, IOException
   {
      MimeMessage aMessage = null;

      synchronized (this)
      {
         if (_message != null)
         {
            aMessage = (MimeMessage)_message.get();
         }

         if (aMessage == null)
         {
            try (InputStream aStream = inputStream())
            {
               aMessage = new SZMessage(aStream);

               setMessage(aMessage);
            }
         }
      }

      return aMessage;
   }

   private void setMessage(MimeMessage theMessage)
   {
      if (theMessage != null)
      {
         synchronized (this)
         {
            _message = new WeakReference/*MimeMessage*/(theMessage);
         }
      }
   }

   @Override
   public int hashCode()
   {
      // Precomputed in setUUID. This matches equals, since both depend only on the UUID.
      return _hashCode;
   }

   @Override
   public boolean equals(Object theValue)
   {
      if (this == theValue)
      {
         return true;
      }
      else if (theValue instanceof SZMail)
      {
         // Mails with equal UUIDs are equal even if their stores or accounts differ.
         if (SZUUID.equals(uuid(),((SZMail)theValue).uuid()))
         {
            return true;
         }
      }

      return false;
   }

   @Override
   public String toString()
   {
      return SZHexCoder.encode(uuid());
   }

   /**
    * Lenient parser used when JavaMail's own address parsing fails. It takes the first raw header
    * with the given name, cuts everything up to the first colon, turns semicolons into commas so
    * they separate addresses, and parses non-strictly. If that throws, it retries once after
    * SZString.trimNonLetterOrDigit. Example: 'a@host; b@host' becomes 'a@host, b@host' and parses
    * to two addresses. Any other failure is logged at debug level and gives null.
    */
   private InternetAddress[] tryToParseAddressWithName(String theHeaderName)
   {
      if (theHeaderName != null)
      {
         try
         {
            MimeMessage aMessage = message();
            String[] aHeaders = aMessage.getHeader(theHeaderName);

            if ((aHeaders != null) && (aHeaders.length > 0))
            {
               String aValue = aHeaders[0];
               int aColon = aValue.indexOf(':');

               if (aColon >= 0)
               {
                  aValue = aValue.substring(aColon + 1);
               }

               aValue = SZString.replaceStringWithString(aValue,";",",");

               try
               {
                  return InternetAddress.parse(aValue,false);
               }
               catch (Exception exception)
               {
                  aValue = SZString.trimNonLetterOrDigit(aValue);

                  return InternetAddress.parse(aValue,false);
               }
            }
         }
         catch (Exception exception)
         {
            SZLog.debug(theHeaderName);
            SZLog.debug(exception.toString());
         }
      }

      return null;
   }

   ///
   // Return the authenticated sender (e.g., the listserver that sent it).
   //
   // @return the address. May be null.
   ///
   public InternetAddress authenticatedSender()
   {
      InternetAddress aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("Sender");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            // The first Sender header is parsed strictly as a single address; if that throws, the
            // lenient parser in the catch takes over.
            aValue = new InternetAddress(aHeaders[0]);
         }
      }
      catch (Exception exception)
      {
         InternetAddress[] anAddresses = tryToParseAddressWithName("Sender");

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }

      return aValue;
   }

   ///
   // Return who sent the mail.
   //
   // @return the address.
   ///
   public Address sender()
   {
      Address aValue = null;

      try
      {
         Address[] anAddresses = message().getFrom();

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }
      catch (Exception exception)
      {
         InternetAddress[] anAddresses = tryToParseAddressWithName("From");

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }

      // A sender that is missing or has no '@' is repaired by borrowing the host from the
      // Message-ID. Example: From 'user' and Message-ID '<abc@host>' give the host part '@host'
      // and the address 'user@host'. The '@' must come after the first character of the trimmed
      // ID, or nothing is changed.
      if ((aValue == null) || (aValue.toString().indexOf('@') < 0))
      {
         SZLog.debug(new StringBuffer().append("aValue: ").append(aValue).toString());

         try
         {
            MimeMessage aMessage = message();
            String aMessageID = aMessage.getMessageID();

            if (aMessageID != null)
            {
               aMessageID = SZString.trimNonLetter(aMessageID);

               int anAt = aMessageID.lastIndexOf('@');

               if (anAt > 0)
               {
                  String anHost = aMessageID.substring(anAt,aMessageID.length());
                  String[] aSender = aMessage.getHeader("From");

                  SZLog.debug(new StringBuffer().append("anHost: ").append(anHost).toString());

                  if ((aSender != null) && (aSender.length > 0))
                  {
                     String anAddress = new StringBuffer().append(aSender[0]).append(anHost).toString();

                     SZLog.debug(new StringBuffer().append("anAddress: ").append(anAddress).toString());

                     aValue = new InternetAddress(anAddress);

                     // If the parsed address part still lacks an '@', the host is appended to it
                     // and the display name is kept.
                     String aUser = ((InternetAddress)aValue).getAddress();

                     if ((aUser == null) || (aUser.indexOf('@') < 0))
                     {
                        String aPersonal = ((InternetAddress)aValue).getPersonal();
                        String aFullAddress = new StringBuffer().append(aUser).append(anHost).toString();

                        aValue = new InternetAddress(aFullAddress,aPersonal);
                     }

                     SZLog.debug(new StringBuffer().append("InternetAddress: ").append(aValue).toString());
                  }
               }
            }
         }
         catch (Exception exception)
         {
            SZLog.debug(exception.toString());
         }
      }

      // Last fallback, so that callers normally get an address object with the text 'Unknown'
      // instead of null.
      if (aValue == null)
      {
         try
         {
            aValue = new InternetAddress("Unknown");
         }
         catch (Exception exception)
         {
            SZLog.debug(exception.toString());
         }
      }

      return aValue;
   }

   ///
   // Return who received the mail.
   //
   // @return the addresses. May be null.
   ///
   public Address[] recipients()
   {
      Address[] aValue = null;

      try
      {
         // getRecipients returns null when there is no To header; the lenient parser runs only
         // when reading the header throws.
         aValue = message().getRecipients(Message.RecipientType.TO);
      }
      catch (Exception exception)
      {
         InternetAddress[] anAddresses = tryToParseAddressWithName("To");

         if (anAddresses != null)
         {
            aValue = anAddresses;
         }
      }

      return aValue;
   }

   ///
   // Return who received carbon copies of the mail.
   //
   // @return the addresses. May be null.
   ///
   public Address[] copyRecipients()
   {
      Address[] aValue = null;

      try
      {
         aValue = message().getRecipients(Message.RecipientType.CC);
      }
      catch (Exception exception)
      {
         InternetAddress[] anAddresses = tryToParseAddressWithName("Cc");

         if (anAddresses != null)
         {
            aValue = anAddresses;
         }
      }

      return aValue;
   }

   public Address replyAddress()
   {
      Address aValue = null;

      try
      {
         Address[] anAddresses = message().getReplyTo();

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }
      catch (Exception exception)
      {
         InternetAddress[] anAddresses = tryToParseAddressWithName("Reply-To");

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }

      return aValue;
   }

   ///
   // Return the media type.
   //
   // @return the type. null if unknown.
   ///
   String contentType()
   {
      String aValue = null;

      try
      {
         aValue = message().getContentType();

         if (aValue != null)
         {
            // Drops the parameters: 'text/plain; charset=UTF-8' becomes 'text/plain'. A semicolon
            // at position 0 is not cut.
            int aSemicolon = aValue.indexOf(';');

            if (aSemicolon > 0)
            {
               aValue = aValue.substring(0,aSemicolon);
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   String description()
   {
      String aValue = null;

      try
      {
         aValue = message().getDescription();

         if (aValue != null)
         {
            try
            {
               // Decodes MIME encoded words; if decoding fails, the raw header text is kept.
               aValue = MimeUtility.decodeText(aValue);
            }
            catch (Exception exception)
            {
               SZLog.debug(exception);
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.debug(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   /**
    * True whenever a Message-ID header exists, even a blank one, whereas messageIDForMessage
    * treats a blank value as absent.
    */
   public boolean hasMessageIDHeader()
   {
      try
      {
         MimeMessage aMessage = message();
         String aValue = aMessage.getMessageID();

         if (aValue != null) return true;
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      return false;
   }

   ///
   // Returns the unique identifier of the mail.
   // The actual MessageID header is returned, if available.
   //
   // @return the id. null if the message cannot be read.
   ///
   public String messageID()
   {
      // Cached after the first success. If reading fails, the field stays null and the next call
      // tries again. For a message whose ID had to be generated, the cache keeps that first
      // generated ID stable for this instance.
      if (_messageID == null)
      {
         try
         {
            _messageID = messageIDForMessage(message());
         }
         catch (Exception exception)
         {
            SZLog.warning(exception);
         }
      }

      return _messageID;
   }

   String organization()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aBuffer = aMessage.getHeader("Organization");

         if ((aBuffer != null) && (aBuffer.length > 0))
         {
            aValue = aBuffer[0];

            if (aValue != null)
            {
               try
               {
                  // Same decoding as subject(): encoded words are decoded, and on failure the raw
                  // value is kept.
                  aValue = MimeUtility.decodeText(aValue);
               }
               catch (Exception exception)
               {
                  SZLog.debug(exception);
               }
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Return the received date.
   //
   // @return the date. May be null.
   ///
   SZDate receivedDate()
   {
      SZDate aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Null when no Received header has a date that parses.
         Date aDate = receivedDateForMessage(aMessage);

         if (aDate != null)
         {
            aValue = SZDate.dateWithDate(aDate);
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      return aValue;
   }

   ///
   // Return the sent date.
   //
   // @return the date. May be null.
   ///
   SZDate sentDate()
   {
      SZDate aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Passing false means that when the date lookup failed, the time embedded in the UUID is
         // used next instead of the current time.
         Date aDate = sentDateForMessage(aMessage,false);

         if (aDate == null)
         {
            if (uuid() != null)
            {
               aDate = new Date(SZUUID.timeWithUUID(uuid()));
            }
         }

         if (aDate != null)
         {
            aValue = SZDate.dateWithDate(aDate);
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      return aValue;
   }

   Number size()
   {
      Integer aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // JavaMail returns -1 when the size is unknown. The boxed value is null only when reading
         // the message fails.
         int aSize = aMessage.getSize();

         aValue = new Integer(aSize);
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      return aValue;
   }

   ///
   // Return the subject. Always not null.
   //
   // @return the subject.
   ///
   String subject()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();

         aValue = aMessage.getSubject();

         if (aValue != null)
         {
            try
            {
               aValue = MimeUtility.decodeText(aValue);
            }
            catch (Exception exception)
            {
               SZLog.debug(exception);
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;
      // Blank, missing and unreadable subjects all become '(no subject)', so this method never
      // returns null.
      if (aValue == null) aValue = "(no subject)";

      return aValue;
   }

   String textContent()
   {
      synchronized (this)
      {
         if (_textContent == null)
         {
            try
            {
               MimeMessage aMessage = message();

               // An empty result is stored as "" so it stays cached. On failure the field remains
               // null, the error and the file are logged, null is returned, and the next call
               // tries again.
               _textContent = SZTextDecoder.decode(aMessage);

               if (_textContent == null) _textContent = "";
            }
            catch (Exception exception)
            {
               SZLog.warning(exception);
               SZLog.warning(file());
            }
         }
      }

      return _textContent;
   }

   String userAgent()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Tries User-Agent, then X-Mailer, then X-Nextstep-Mailer, and takes the first value of
         // the first one present. JavaMail returns null rather than an empty array for an absent
         // header.
         String[] aHeaders = aMessage.getHeader("User-Agent");

         if (aHeaders == null)
         {
            aHeaders = aMessage.getHeader("X-Mailer");
         }

         if (aHeaders == null)
         {
            aHeaders = aMessage.getHeader("X-Nextstep-Mailer");
         }

         if (aHeaders != null)
         {
            aValue = aHeaders[0];
         }

         if (aValue != null)
         {
            try
            {
               aValue = MimeUtility.decodeText(aValue);
            }
            catch (Exception exception)
            {
               SZLog.debug(exception);
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Extract message-ids.
   //
   // @param theString
   // the string.
   //
   // @return a list of message-ids. May be null. No duplicates.
   ///
   private Collection messageIDsWithString(String theString)
   {
      // Small state machine. A '<' starts (or restarts) a buffer, characters are collected while
      // inside, and a '>' ends it; the buffer is checked whenever the state is 0. A candidate is
      // kept when it has at least 5 characters, is bracketed, has an '@' after its first
      // character, and is not already in the list. Example: 'x <a@b> <bad> <a@b> <c@d>' gives
      // [<a@b>, <c@d>]; '<x<a@b>' gives [<a@b>] because the second '<' restarts the buffer.
      if (theString != null)
      {
         int aLower = theString.indexOf('<');

         if (aLower >= 0)
         {
            Collection anIDs = new ArrayList();
            int aLimit = theString.length();
            int aState = 0;
            StringBuffer aBuffer = null;

            for (int i = aLower; i < aLimit; i++)
            {
               char aCharacter = theString.charAt(i);

               if (aCharacter == '<') // Opening
               {
                  aState = 1;
                  aBuffer = new StringBuffer();
               }

               if (aState == 1)
               {
                  aBuffer.append(aCharacter);
               }

               if (aCharacter == '>') // Closing
               {
                  aState = 0;
               }

               if (aState == 0) // Waiting
               {
                  String aValue = aBuffer.toString();

                  // This check runs on every character outside brackets, not only at '>', so the
                  // contains test is what stops one ID from being added again.
                  if ((aValue.length() >= 5) && (aValue.startsWith("<") == true) && (aValue.endsWith(">") == true) && (aValue.indexOf('@') > 0) && (anIDs.contains(aValue) == false))
                  {
                     anIDs.add(aValue);
                  }
               }
            }

            if (anIDs.isEmpty() == false) return anIDs;
         }

         return null; // No message-id found
      }
      else
      {
         throw new IllegalArgumentException("SZMail.messageIDsWithString: null string.");
      }
   }

   ///
   // Extract Atom.
   //
   // @param theString
   // the string.
   //
   // @return the atom.
   ///
   private String atomStringWithString(String theString) throws javax.mail.internet.ParseException
   {
      if (theString != null)
      {
         StringBuffer aBuffer = new StringBuffer();
         HeaderTokenizer aTokenizer = new HeaderTokenizer(theString);
         HeaderTokenizer.Token aToken = null;

         while ((aToken = aTokenizer.next()) != null)
         {
            int aType = aToken.getType();

            if (aType == HeaderTokenizer.Token.ATOM)
            {
               String aTokenValue = aToken.getValue();

               aBuffer.append(aTokenValue);
            }

            if (aType == HeaderTokenizer.Token.EOF) break;
         }

         return aBuffer.toString();
      }
      else
      {
         throw new IllegalArgumentException("SZMail.atomStringWithString: null string.");
      }
   }

   ///
   // Return replying mail. Does not need to be sent from you.
   //
   // @return the id. May be null.
   ///
   public String inReplyTo()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("In-Reply-To");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];

            if (aValue != null)
            {
               // Returns only the first bracketed ID with an '@' from the first In-Reply-To
               // header; a header with no such ID gives null.
               Collection anIDs = messageIDsWithString(aValue);

               if (anIDs != null)
               {
                  Object[] aList = anIDs.toArray();

                  aValue = (String)aList[0];
               }
               else
               {
                  aValue = null;
               }
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Return mails replying to the same message.
   //
   // @return the references. May be null.
   ///
   public String[] references()
   {
      String[] aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("References");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            String aHeader = aHeaders[0];

            if (aHeader != null)
            {
               // The IDs keep their angle brackets and their order in the header, with duplicates
               // removed.
               Collection aBuffer = messageIDsWithString(aHeader);

               if (aBuffer != null)
               {
                  aValue = (String[])aBuffer.toArray(new String[aBuffer.size()]);
               }
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      return aValue;
   }

   InternetAddress mailingList()
   {
      InternetAddress aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Mailing-List is preferred; X-Mailing-List is tried only when the first is missing or
         // empty.
         String[] aHeaders = aMessage.getHeader("Mailing-List");

         if ((aHeaders == null) || (aHeaders.length == 0))
         {
            aHeaders = aMessage.getHeader("X-Mailing-List");
         }

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            String aHeader = aHeaders[0];
            Collection aBuffer = SZString.componentsSeparatedBySpace(aHeader);

            if (aBuffer != null)
            {
               Iterator anIterator = aBuffer.iterator();

               while (anIterator.hasNext())
               {
                  String anAddress = (String)anIterator.next();

                  // The first space-separated word with an '@' after its first character that
                  // still parses once trimmed becomes the answer; later words are ignored, and
                  // words that fail to parse are skipped without logging.
                  if (anAddress.indexOf('@') > 0)
                  {
                     anAddress = SZString.trimNonLetterOrDigit(anAddress);

                     try
                     {
                        InternetAddress[] anAddresses = InternetAddress.parse(anAddress,false);

                        aValue = anAddresses[0];

                        break;
                     }
                     catch (Exception exception)
                     {
                     }
                  }
               }
            }
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      // Fallback: a Sender that differs from From is taken as the list when its lowercased display
      // name contains 'mailing ' and 'list ', each after position 0. Both words need a trailing
      // space and neither may start the name, so 'Foo Mailing List Bar' qualifies but 'Mailing
      // List' does not.
      if (aValue == null)
      {
         InternetAddress aSender = authenticatedSender();

         if ((aSender != null) && (aSender.equals(sender()) == false))
         {
            String aPersonal = aSender.getPersonal();

            if (aPersonal != null)
            {
               aPersonal = aPersonal.toLowerCase();

               if ((aPersonal.indexOf("mailing ") > 0) && (aPersonal.indexOf("list ") > 0))
               {
                  aValue = aSender;
               }
            }
         }
      }

      return aValue;
   }

   /**
    * Tries sources in order until one gives an address: List-Id parsed strictly as one address,
    * then mailingList(), then List-Post, then any Sender that differs from From when any list
    * header exists, and finally the configured ListFilter mapping. Each failing source is logged
    * and the next one is tried.
    */
   InternetAddress listAddress()
   {
      InternetAddress aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("List-Id");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            String aValueString = aHeaders[0];

            aValue = new InternetAddress(aValueString);
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if (aValue == null)
      {
         aValue = mailingList();
      }

      if ((aValue == null) && ((listPost() != null)))
      {
         InternetAddress[] anAddresses = null;

         try
         {
            // Non-strict parse of the raw List-Post value. If it throws, the lenient header parser
            // is tried on the same header.
            anAddresses = InternetAddress.parse(listPost(),false);
         }
         catch (Exception exception)
         {
            anAddresses = tryToParseAddressWithName("List-Post");

            SZLog.debug(exception);
         }

         if ((anAddresses != null) && (anAddresses.length > 0))
         {
            aValue = anAddresses[0];
         }
      }

      // Any one of the six list headers is enough to treat a Sender that differs from From as the
      // list.
      if ((aValue == null) && ((listHelp() != null) || (listUnsubscribe() != null) || (listSubscribe() != null) || (listPost() != null) || (listOwner() != null) || (listArchive() != null)))
      {
         InternetAddress aSender = authenticatedSender();

         if ((aSender != null) && (aSender.equals(sender()) == false))
         {
            aValue = aSender;
         }
      }

      if (aValue == null)
      {
         try
         {
            MimeMessage aMessage = message();

            aValue = ListFilter.filter().accept(aMessage);
         }
         catch (Exception exception)
         {
            SZLog.warning(exception);
         }
      }

      return aValue;
   }

   ///
   // Address to ask for help.
   //
   // @return the address.
   ///
   String listHelp()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // The first List-Help value is returned as raw text without decoding; a blank value
         // becomes null. The List-* accessors below follow the same pattern, and listAddress()
         // uses all of them as evidence of a list.
         String[] aHeaders = aMessage.getHeader("List-Help");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Address to unsubscribe.
   //
   // @return the address.
   ///
   String listUnsubscribe()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Raw first value, often a bracketed link or address list; it is not parsed or decoded.
         String[] aHeaders = aMessage.getHeader("List-Unsubscribe");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Address to subscribe.
   //
   // @return the address.
   ///
   String listSubscribe()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("List-Subscribe");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Address to post.
   //
   // @return the address.
   ///
   String listPost()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Raw first value; listAddress() parses it into an address when nothing earlier matched.
         String[] aHeaders = aMessage.getHeader("List-Post");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Address to contact owner.
   //
   // @return the address.
   ///
   String listOwner()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("List-Owner");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Archive location of list.
   //
   // @return the address.
   ///
   String listArchive()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         String[] aHeaders = aMessage.getHeader("List-Archive");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Value of X-Text-Classification header.
   //
   // @return the category.
   ///
   String classification()
   {
      String aValue = null;

      try
      {
         MimeMessage aMessage = message();
         // Raw first value of the header, left undecoded; a blank value becomes null.
         String[] aHeaders = aMessage.getHeader("X-Text-Classification");

         if ((aHeaders != null) && (aHeaders.length > 0))
         {
            aValue = aHeaders[0];
         }
      }
      catch (Exception exception)
      {
         SZLog.warning(exception);
      }

      if ((aValue != null) && (aValue.trim().length() == 0)) aValue = null;

      return aValue;
   }

   ///
   // Writes self to a stream.
   //
   // @param theOutput
   // the stream.
   //
   // @throws IOException
   // if an I/O error occurs.
   ///
   @Override
   public void writeExternal(ObjectOutput theOutput) throws IOException
   {
      // Writes the store and the account ID as objects and the UUID as raw bytes with no length
      // prefix, so readExternal must read them in the same order with a fixed 16-byte UUID. The
      // file, the parsed message and the caches are not written.
      theOutput.writeObject(store());
      theOutput.write(uuid());
      theOutput.writeObject(accountID());
   }

   ///
   // Reads self from a stream.
   //
   // @param theInput
   // the stream.
   //
   // @throws IOException
   // if an I/O error occurs.
   // @throws ClassNotFoundException
   // if a class is not defined.
   ///
   @Override
   public void readExternal(ObjectInput theInput) throws IOException, ClassNotFoundException
   {
      setStore((SZMailStore)theInput.readObject());
      // Reads back the layout written by writeExternal, with the UUID as 16 raw bytes. setUUID
      // recomputes the hash code, and file() finds the path again from the store and the UUID.
      _uuid = new byte[16];

      theInput.read(_uuid);
      setUUID(_uuid);
      // setAccountID rejects null, so reading a mail that was written without an account ID throws
      // IllegalArgumentException.
      setAccountID((SZID)theInput.readObject());
   }

   /**
    * Maps configured list addresses to header names. accept returns the first address whose text
    * appears in the first value of its header, compared after trimming and lowercasing.
    */
   static final class ListFilter
   {
      /**
       * Created before the static block below runs, because static initializers execute in source
       * order; the block then fills this instance's map.
       */
      private static final ListFilter _filter = new ListFilter();

      private final Map _map = new HashMap();

      static
      {
         // Loaded once from this class's configuration. Each key is parsed as an address, and its
         // value, trimmed and lowercased, names the header to search. Keys that fail to parse are
         // logged and skipped; a key that parses to an address equal to an earlier one replaces
         // it.
         SZConfiguration aConfiguration = SZConfiguration.get(ListFilter.class);

         if (aConfiguration != null)
         {
            Collection anEntries = aConfiguration.keys();

            if (anEntries != null)
            {
               InternetAddress anAddress = null;
               Map aMap = filter().map();
               Iterator anIterator = anEntries.iterator();

               while (anIterator.hasNext() == true)
               {
                  String anEntry = (String)anIterator.next();
                  String aHeader = aConfiguration.get(anEntry,(String)null);

                  if ((anEntry != null) && (aHeader != null))
                  {
                     try
                     {
                        anAddress = new InternetAddress(anEntry);
                        aHeader = aHeader.trim().toLowerCase();

                        aMap.put(anAddress,aHeader);
                     }
                     catch (Exception exception)
                     {
                        SZLog.warning(exception);
                     }
                  }
               }

               SZLog.info(aMap);
            }
         }
      }

      private ListFilter()
      {
         super();
      }

      private static ListFilter filter()
      {
         return _filter;
      }

      private Map map()
      {
         return _map;
      }

      InternetAddress accept(Message theMessage) throws MessagingException
      {
         if (theMessage != null)
         {
            Map aMap = map();
            Set anEntries = aMap.keySet();
            // HashMap order is unspecified, so when several entries match, which one is returned
            // is not fixed.
            Iterator anIterator = anEntries.iterator();

            while (anIterator.hasNext() == true)
            {
               InternetAddress aKey = (InternetAddress)anIterator.next();
               String aHeaderName = (String)aMap.get(aKey);
               String[] aHeader = theMessage.getHeader(aHeaderName);

               if ((aHeader != null) && (aHeader.length > 0))
               {
                  String aValue = aHeader[0].trim().toLowerCase();

                  // Substring test on lowercased text: a header value '<List@Host>' matches the
                  // key list@host.
                  if (aValue.indexOf(aKey.getAddress().trim().toLowerCase()) >= 0)
                  {
                     SZLog.debug(new StringBuffer().append("Mapping '").append(aHeaderName).append("' (").append(aValue).append(") to ").append(aKey).toString());

                     return aKey;
                  }
               }
            }
         }

         return null;
      }
   }

   /**
    * Spam check: rejects a message when the first value of any configured header starts with one
    * of that header's prefixes, or when the message has no readable From address.
    */
   static final class MailFilter
   {
      private static final MailFilter _filter = new MailFilter();

      /**
       * accept reads each value as a collection of prefixes, so each put in the static block
       * contributes one prefix under its header name.
       */
      private final Map _map = new SZCollectionMap();

      static
      {
         // Reads the configuration named SpamHeader. Keys are sorted, and anything after the last
         // '.' is dropped to form the header name, so keys 'X-Spam-Flag.1' and 'X-Spam-Flag.2'
         // both add prefixes under 'X-Spam-Flag'. Prefixes are lowercased; empty values are
         // skipped.
         SZConfiguration aSpamHeaderConfiguration = SZConfiguration.get("SpamHeader");
         Map aMap = filter().map();

         if (aSpamHeaderConfiguration != null)
         {
            Collection aBuffer = aSpamHeaderConfiguration.keys();

            if (aBuffer != null)
            {
               List anEntries = new ArrayList(aBuffer);

               Collections.sort(anEntries);

               Iterator anIterator = anEntries.iterator();

               while (anIterator.hasNext() == true)
               {
                  String anEntry = (String)anIterator.next();
                  String aPrefix = aSpamHeaderConfiguration.get(anEntry,(String)null);

                  if ((anEntry != null) && (aPrefix != null) && (aPrefix.length() > 0))
                  {
                     int aFullStop = anEntry.lastIndexOf('.');

                     if (aFullStop > 0)
                     {
                        anEntry = anEntry.substring(0,aFullStop);
                     }

                     aMap.put(anEntry,aPrefix.toLowerCase());
                  }
               }
            }
         }

         SZLog.info(aMap);
      }

      private MailFilter()
      {
         super();
      }

      private static MailFilter filter()
      {
         return _filter;
      }

      private Map map()
      {
         return _map;
      }

      ///
      // Filters a message.
      //
      // @param theMessage
      // the message.
      //
      // @return true to keep, false to ignore.
      ///
      boolean accept(Message theMessage) throws MessagingException
      {
         if (theMessage != null)
         {
            try
            {
               Map aMap = map();
               Set aHeaders = aMap.keySet();
               Iterator anIterator = aHeaders.iterator();

               while (anIterator.hasNext() == true)
               {
                  String aHeaderName = (String)anIterator.next();
                  Collection aPrefixes = (Collection)aMap.get(aHeaderName);
                  String[] aBuffer = theMessage.getHeader(aHeaderName);

                  if ((aBuffer != null) && (aBuffer.length > 0))
                  {
                     String aHeader = aBuffer[0];

                     if ((aHeader != null) && (aHeader.length() > 0))
                     {
                        // Trimmed and lowercased to match the lowercased prefixes; the header name
                        // itself is looked up exactly as configured.
                        aHeader = aHeader.trim().toLowerCase();

                        Iterator aPrefixIterator = aPrefixes.iterator();

                        while (aPrefixIterator.hasNext() == true)
                        {
                           String aPrefix = (String)aPrefixIterator.next();

                           if (aHeader.startsWith(aPrefix) == true)
                           {
                              // Logged only to show which message and header matched.
                              SZLog.debug(new StringBuffer().append("Message-ID: ").append(messageIDForMessage((MimeMessage)theMessage)).toString());
                              SZLog.debug(new StringBuffer().append(aHeaderName).append(" = ").append(aHeader).toString());

                              return false;
                           }
                        }
                     }
                  }
               }
            }
            catch (Exception exception)
            {
               // Errors during the prefix check are logged, and the message goes on to the From
               // test instead of being rejected.
               SZLog.warning(exception);
            }

            try
            {
               Address[] someAddresses = theMessage.getFrom();

               // A message with no From address is rejected, and so is one whose From cannot be
               // read.
               if ((someAddresses == null) || (someAddresses.length == 0)) return false;
            }
            catch (Exception exception)
            {
               SZLog.warning(exception);

               return false;
            }

            return true;
         }
         else
         {
            throw new IllegalArgumentException("SZMail.Filter.accept: null message.");
         }
      }
   }
}
