/*
 * Turns one MIME part of a mail into a collection of stored objects by walking its structure.
 * decode tries a fixed, ordered list of decoder singletons and hands the part to the first whose
 * canHandlePart accepts it. Multipart decoders call decode again on each child, carrying a depth
 * counter that starts from the envelope's depth and is capped by configuration. Leaf decoders
 * create documents, cards or nested envelopes in the envelope's store, and the HTML decoder also
 * merges the links it finds into the envelope's URI list.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

abstract class SZDocumentDecoder {
  private static final Class[] Classes = new Class[] {
    MultipartDigestDecoder.class,
    MultipartDecoder.class,
    MessageDecoder.class,
    CardDecoder.class,
    HTMLDecoder.class,
    AttachmentDecoder.class
  };
  /**
   * Maximum nesting depth, read from configuration with a default of 10; a value of 0 turns the
   * limit off.
   */
  private static final int Depth = SZConfiguration.get(SZDocumentDecoder.class).get("depth", 10);

  private static SZDocumentDecoder[] _decoders = null;
  
  static {
    // One instance per entry of Classes, at the same index. A class that cannot be instantiated
    // fails class initialization, so no decoding works at all.
    _decoders = new SZDocumentDecoder[Classes.length];
    
    Class c;
    
    for (int i = 0, n = Classes.length; i < n; i++) {
      c = Classes[i];
      try {
        _decoders[i] = (SZDocumentDecoder)c.newInstance();
      }
      catch (Exception e) {
        throw new RuntimeException("SZDocumentDecoder.decoders: " + e);
      }
    }
    
    // Init the static singleton.
    Filter.filter();
  }
  
  private SZDocumentDecoder() {}
  
  private static SZDocumentDecoder[] decoders() {
    return _decoders;
  }
  
  /**
   * Counting starts from envelope.depth() rather than zero.
   */
  static Collection decode(Part part, SZEnvelope envelope) throws MessagingException, IOException {
    return decode(part, envelope, envelope.depth());
  }
  
  private static Collection decode(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
    // With Depth 10 and envelope.depth() 9, the top part is decoded at depth 10 and passes, but
    // each child of a multipart is checked at 11 and gets null. The limit is tested before the
    // null checks, so an over-deep call returns null even for a null part.
    depth += 1;
    if ((Depth != 0) && (depth > Depth)) {
      SZLog.debug("Document depth > " + Depth + ". Giving up.");
      return null;
    }
    
    if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.decode: null part.");
    if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.decode: null envelope.");
    
    SZDocumentDecoder[] decoders = SZDocumentDecoder.decoders();
    Collection result = null;
    
    // Only the first accepting decoder runs; if it returns null, no later decoder is tried, so an
    // HTML part without a file name never reaches AttachmentDecoder. Null also results when no
    // decoder accepts the part.
    for (SZDocumentDecoder decoder : decoders) {
      if (decoder.canHandlePart(part)) {
        result = decoder.decodePart(part, envelope, depth);
        break;
      }
    }

    return result;
  }
  
  protected boolean canHandlePart(Part part) throws MessagingException {
    if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.canHandlePart: null part.");
    String contentType = contentType();
    if (contentType == null) throw new IllegalStateException("SZDocumentDecoder.canHandlePart: null contentType.");
    if (part.isMimeType(contentType)) return true;
    return false;
  }
  
  protected abstract String contentType();
  
  protected abstract Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException;
  
  private static final class Filter implements FilenameFilter {
    /**
     * Shared instance; _values is filled by the static block below during class initialization,
     * before any accept call can run.
     */
    private static final FilenameFilter _filter = new SZDocumentDecoder.Filter();
    private static final ArrayList<String> _values = new ArrayList<String>();
    
    static {
      // winmail.dat is always excluded first; configured values follow in sorted key order,
      // lowercased, and keys without a string value are skipped.
      SZConfiguration configuration = SZConfiguration.get(Filter.class);
      // configuration.keys() must return mutually comparable keys, or the sort throws.
      List keys = configuration.keys();
      
      _values.add("winmail.dat");
      
      if (keys != null) {
        Collections.sort(keys);
        
        String value;

        for (Object k : keys) {
          value = configuration.get(k, (String)null);
          if (value != null) _values.add(value.toLowerCase());
        }
      }
      
      SZLog.info(Filter.values());
    }
    
    private Filter() {}
    
    private static FilenameFilter filter() {
      return _filter;
    }
    
    private static Collection values() {
      return _values;
    }
    
    /**
     * Rejects blank names and any name that equals a listed value ignoring case or matches it
     * through SZString.expressionMatchesPattern. The name is trimmed and lowercased first, so "
     * WINMAIL.DAT " is rejected. The labelled loop runs once and acts as a block that break can
     * leave.
     */
    public boolean accept(File parent, String value) {
      if ((value == null) || (value.trim().length() == 0)) return false;

      ColumbusLoop:
      for (;;) {
        Collection filters = Filter.values();
        if ((filters == null) || filters.isEmpty()) break ColumbusLoop;

        value = value.trim().toLowerCase();
        
        for (String filter : (Collection<String>)filters) {
          if (value.equalsIgnoreCase(filter) || SZString.expressionMatchesPattern(value, filter)) return false;
        }

        break ColumbusLoop;
      }
      
      return true;
    }
  }
  
  private static final class AttachmentDecoder extends SZDocumentDecoder {
    private static final String ContentType = "*/*";
    
    protected AttachmentDecoder() {
      super();
    }
    
    protected String contentType() {
      return AttachmentDecoder.ContentType;
    }
    
    /**
     * Casts the part to MimePart. Parts without a file name, such as plain body text, are declined
     * and so yield no document.
     */
    protected boolean canHandlePart(Part part) throws MessagingException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.canHandlePart: null part.");

      ColumbusLoop:
      for (;;) {
        String fileName = SZPart.fileNameWithPart((MimePart)part);
        if (fileName == null) break ColumbusLoop;
        if (Filter.filter().accept(null, fileName)) return true;
        SZLog.debug("Ignoring '" + fileName + "'.");
        break ColumbusLoop;
      }

      return false;
    }
    
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null envelope.");

      // Wraps the part as an SZPart stored with the envelope as parent; the result holds exactly
      // one document.
      SZDocument document = SZDocument.documentWithPartAndParentInStore(SZPart.partWithPart((MimePart)part), envelope, envelope.store());
      Collection result = new ArrayList();
      result.add(document);
      return result;
    }
  }
  
  private static final class HTMLDecoder extends SZDocumentDecoder {
    private static final String ContentType = "text/html";
    
    protected HTMLDecoder() {
      super();
    }
    
    protected String contentType() {
      return HTMLDecoder.ContentType;
    }

    /**
     * Collects the links of every text/html part, but also stores the part as a document only when
     * it has a file name; an inline HTML body returns null after contributing its links.
     */
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null envelope.");

      String fileName = SZPart.fileNameWithPart((MimePart)part);
      String encoding = SZPart.encodingWithPart((MimePart)part);

      Collection uris = SZHTMLParser.urisWithInputStream(part.getInputStream(), encoding);
      
      if (uris != null) {
        SZStore store = envelope.store();
        SZDate date = envelope.creationDate();
        SZURI uri;
        Collection mappedURIs = new HashSet();

        // Each parsed URI is mapped into the store with the envelope's creation date; URIs mapping
        // to null are dropped, and the HashSet removes duplicates within this part.
        for (URI u : (Collection<URI>)uris) {
          uri = SZURI.uriWithURI(u, store, date);
          if (uri != null) mappedURIs.add(uri);
        }

        if (!mappedURIs.isEmpty()) {
          // Merges with the URIs already on the envelope and deduplicates again through a HashSet,
          // so a link found in two HTML parts is kept once, though list order is not discovery
          // order. setUris runs only when this part added at least one URI.
          Collection collectedURIs = envelope.uris();
          if (collectedURIs == null) collectedURIs = new ArrayList();
          collectedURIs.addAll(mappedURIs);
          List uniqueURIs = new ArrayList(new HashSet(collectedURIs));
          SZLog.debug(uniqueURIs);
          envelope.setUris(uniqueURIs);
        }
      }
      
      if (fileName != null) {
        SZDocument document = SZDocument.documentWithPartAndParentInStore(SZPart.partWithPart((MimePart)part), envelope, envelope.store());
        Collection result = new ArrayList();
        result.add(document);
        return result;
      }
      
      return null;
    }
  }

  private static final class CardDecoder extends SZDocumentDecoder {
    private static final String ContentType = "text/vcard";
    
    protected CardDecoder() {
      super();
    }
    
    protected String contentType() {
      return CardDecoder.ContentType;
    }
    
    protected boolean canHandlePart(Part part) throws MessagingException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.canHandlePart: null part.");
      // Accepts three vCard MIME types, so contentType() is not consulted for this decoder.
      return part.isMimeType("text/x-vcard") || part.isMimeType("text/vcard") || part.isMimeType("text/directory");
    }
    
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.decodePart: null envelope.");

      // Stores the part as a single SZCard whose parent is the envelope.
      SZCard card = SZCard.cardWithPartAndParentInStore(SZPart.partWithPart((MimePart)part), envelope, envelope.store());
      Collection cards = new ArrayList();
      cards.add(card);
      return cards;
    }
  }
  
  private static final class MessageDecoder extends SZDocumentDecoder {
    private static final String ContentType = "message/rfc822";
    
    protected MessageDecoder() {
      super();
    }
    
    protected String contentType() {
      return MessageDecoder.ContentType;
    }
    
    /**
     * The content must be a MimeMessage. A message rejected by SZMail.mailFilter yields null.
     * Otherwise an envelope already stored under the same message ID is reused, so the same
     * message attached twice maps to one envelope; if none exists, a mail is created in the outer
     * mail's store, given the outer account's ID and wrapped in a new envelope.
     */
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.MessageDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.MessageDecoder.decodePart: null envelope.");
      Object content = part.getContent();
      if (content == null) throw new IllegalStateException("SZDocumentDecoder.MessageDecoder.decodePart: null content.");
      if (!(content instanceof MimeMessage)) throw new IllegalStateException("SZDocumentDecoder.MessageDecoder.decodePart: " + content.getClass().getName() + " not instance of " + MimeMessage.class.getName() + ".");

      MimeMessage message = (MimeMessage)content; 
      ColumbusLoop:
      for (;;) {
        if (!SZMail.mailFilter().accept(message)) break ColumbusLoop;
        String messageID = SZMail.messageIDForMessage(message);
        SZStore store = envelope.store();
        SZEnvelope env = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
        
        if (env == null) {
          SZMail mail = SZMail.mailWithMessageInStore(message, envelope.mail().store());
          mail.setAccountID(envelope.account().id());
          env = SZEnvelope.envelopeWithMailInStore(mail, store, envelope);
        }
        
        if (env != null) {
          Collection documents = new ArrayList();
          // The parent is set on reused envelopes too, not only on new ones.
          env.setParentDocument(envelope);
          documents.add(env);
          return documents;
        }
        
        break ColumbusLoop;
      }
      
      return null;
    }
  }
  
  private static final class MultipartDecoder extends SZDocumentDecoder {
    private static final String ContentType = "multipart/*";
    
    protected MultipartDecoder() {
      super();
    }
    
    protected String contentType() {
      return MultipartDecoder.ContentType;
    }

    /**
     * Routes every child through decode, so each child reaches its own decoder and nested
     * multiparts recurse until the depth limit.
     */
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.MultipartDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.MultipartDecoder.decodePart: null envelope.");
      Object content = part.getContent();
      if (content == null) throw new IllegalStateException("SZDocumentDecoder.MultipartDecoder.decodePart: null content.");
      if (!(content instanceof Multipart)) throw new IllegalStateException("SZDocumentDecoder.MultipartDecoder.decodePart: " + content.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");

      Collection result = new ArrayList();
      Collection documents;
      int n = ((Multipart)content).getCount(); 
      BodyPart bodyPart;

      for (int m = 0; m < n; m++) {
        bodyPart = ((Multipart)content).getBodyPart(m);
        try {
          // depth has already been incremented, so each child is checked one level deeper than this
          // multipart.
          documents = SZDocumentDecoder.decode(bodyPart, envelope, depth);
          if (documents != null) result.addAll(documents);
        }
        catch (Exception e) {
          // A failing child is logged at debug level and skipped, so its siblings are still
          // decoded.
          SZLog.debug(e);
        }
      }

      // An empty result becomes null, matching what decode returns when nothing was produced.
      if (result.isEmpty()) result = null;
      return result;
    }
  }
  
  private static final class MultipartDigestDecoder extends SZDocumentDecoder {
    private static final String ContentType = "multipart/digest";
    
    protected MultipartDigestDecoder() {
      super();
    }
    
    protected String contentType() {
      return MultipartDigestDecoder.ContentType;
    }

    /**
     * Treats each child of a digest as a whole message: it is parsed from the body part's stream
     * into a MimeMessage with no session, then filtered and looked up or created as in
     * MessageDecoder, without calling decode, so children are not routed by their own MIME type.
     */
    protected Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException {
      if (part == null) throw new IllegalArgumentException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null part.");
      if (envelope == null) throw new IllegalArgumentException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null envelope.");
      Object content = part.getContent();
      if (content == null) throw new IllegalStateException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null content.");
      if (!(content instanceof Multipart)) throw new IllegalStateException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: " + content.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");

      Collection result = new ArrayList();
      int n = ((Multipart)content).getCount(); 
      BodyPart bodyPart;

      for (int m = 0; m < n; m++) {
        bodyPart = ((Multipart)content).getBodyPart(m);
        try {
          MimeMessage message = new MimeMessage(null, bodyPart.getInputStream());
          
          ColumbusLoop:
          for (;;) {
            if (!SZMail.mailFilter().accept(message)) break ColumbusLoop;
            String messageID = SZMail.messageIDForMessage(message);
            SZStore store = envelope.store();
            SZEnvelope env = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
            
            if (env == null) {
              SZMail mail = SZMail.mailWithMessageInStore(message, envelope.mail().store());
              mail.setAccountID(envelope.account().id());
              env = SZEnvelope.envelopeWithMailInStore(mail, store, envelope);
            }
            
            if (env != null) {
              env.setParentDocument(envelope);
              result.add(env);
            }
            
            break ColumbusLoop;
          }
        }
        catch (Exception e) {
          // A parse or store failure skips only that message.
          SZLog.debug(e);
        }
      }

      // Null when no message survived, as in MultipartDecoder.
      if (result.isEmpty()) result = null;
      return result;
    }
  }
}
