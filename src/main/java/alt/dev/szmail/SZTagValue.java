/*
 * Stores each distinct value seen in a configured mail header as a persisted object tied to its
 * SZTag. valuesWithEnvelope reads those headers from an envelope's MIME message, finds or creates
 * each tag, and then finds or creates the matching value through createValueWithTag, which decodes
 * and normalizes the text. Lookups go through a tagID made of the tag's header, a dot and the
 * value, which is the unique key. Values sort by their tag's label, then by value text.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public final class SZTagValue extends SZObject implements Comparable
{
  // Utilities.

  public static SZTagValue valueWithTag (String value,SZTag tag)
  {
    if (value == null)
    { throw new IllegalArgumentException("SZTagValue.valueWithTag: null value"); }

    if (tag != null) {
      // Looks up by the composed ID rather than by tag and value separately; for example, header
      // 'x-priority' and value 'high' give 'x-priority.high'. The value is used as given, so it
      // must already be decoded and lowercased to match stored values.
      String          tagID = tag.header()+"."+value;
      SZQualifier     qualifier = new SZQualifier.KeyValue(TagIDKey,"equal",tagID);
      SZSpecification spec = new SZSpecification(SZTagValue.class, qualifier);
      return (SZTagValue) tag.store().objectWithSpecification(spec);
    } else
    { throw new IllegalArgumentException("SZTagValue.valueWithTag: null tag"); }
  }
  
  private static SZTagValue createValueWithTag (String value,SZTag tag)
  {
    
    if (value == null)
    { throw new IllegalArgumentException("SZTagValue.valueWithTag: null value"); }

    try {
      // Decodes MIME encoded-words, then trims and lowercases, so ' High ' and 'high' map to one
      // value. Decoding can throw for an unknown charset, and the catch below rewraps that error.
      value = MimeUtility.decodeText(value).trim().toLowerCase();
      if (tag != null) {
        // The class-wide lock makes lookup and creation one step within this JVM, so the tagID
        // stays unique.
        synchronized (SZTagValue.class) {
          SZTagValue tagValue = valueWithTag(value,tag);
          if (tagValue == null) {
            tagValue = (SZTagValue) SZObject.createInstanceOfClassInStore(SZTagValue.class, tag.store(), null);
            tagValue.setTag(tag);
            tagValue.setValue(value);
            // Saved at once so that a later valueWithTag call finds it.
            tagValue.saveChanges();
            SZLog.debug("creating '"+tagValue+"'");
          }
          return tagValue;
        }
      } else
      { throw new IllegalArgumentException("SZTagValue.valueWithTag: null tag"); }
    } catch (Exception exception)
    { throw new RuntimeException("SZTagValue.valueWithTag: "+exception.getMessage(),exception); }
  }
  
  static Collection valuesWithEnvelope (SZEnvelope envelope)
  {
    if (envelope != null) {
      SZMail mail = envelope.mail();
      if (mail != null) {
        // Only headers named in the configuration are read. With none configured, or no mail on
        // the envelope, the method returns null.
        Map             tags = SZTag.tags();
        if (tags != null) {
          try {
            SZStore     store = envelope.store();
            MimeMessage message = mail.message();
            Collection  tagValues = new ArrayList();
            String      header;
            
            Iterator iterator = tags.keySet().iterator();
            while (iterator.hasNext()) {
              header = (String) iterator.next();
              // A null delimiter makes JavaMail return only the first occurrence of a repeated
              // header. Absent or blank headers are skipped and create no tag.
              String value = message.getHeader(header,null);
              if (value != null && value.trim().length() > 0)
              { tagValues.add(createValueWithTag(value,SZTag.tagWithHeader(header,(String) tags.get(header),store))); }
            }
            
            // Returns null rather than an empty collection when no configured header had a value.
            return tagValues.isEmpty() ? null : tagValues;
          } catch (Exception exception)
          { throw new RuntimeException("SZTagValue.valuesWithEnvelope: "+exception.getMessage(),exception); }
        }
      }
      return null;
    } else
    { throw new IllegalArgumentException("SZTagValue.valuesWithEnvelope: null envelope"); }
  }
  
  static Collection valuesWithTag (SZTag tag)
  {
    if (tag != null) {
      SZQualifier                  qualifier = new SZQualifier.KeyValue(TagKey,"equal",tag);
      SZSpecification              specification = new SZSpecification(SZTagValue.class, qualifier);
      // Queries the tag's store for every value whose tag reference equals this tag;
      // SZTag.values() relies on this.
      return tag.store().objectsWithSpecification(specification);
    } else
    { throw new IllegalArgumentException("SZTagValue.valuesWithTag: null tag"); }
  }
  
  // Key - value coding methods.

  static private final String TagIDKey = "tagID";

  /**
   * Built from the stored tag and value in the same form that valueWithTag queries for.
   */
  public String tagID () { return tag().header()+"."+value(); }

  static private final String TagKey = "tag";

  public SZTag tag () { return (SZTag) valueForKey(TagKey); }

  private void setTag (SZTag tag)
  {
    if (tag != null)
    { takeValueForKey(tag, TagKey); }
    else
    { throw new IllegalArgumentException("SZTagValue.setTag: null value"); }
  }
  
  static private final String ValueKey = "value";
  
  public String value () { return (String) valueForKey(ValueKey); }

  private void setValue (String value)
  {
    if (value != null)
    { takeValueForKey(value, ValueKey); }
    else
    { throw new IllegalArgumentException("SZTagValue.setValue: null value"); }
  }

  static private final String EnvelopesKey = "envelopes";

  public Collection envelopes () { return SZEnvelope.envelopesWithTagValue(this); }
  
  // Constraints.
  
  static private final String[] UniqueKeys = new String[]
  { TagIDKey };
  
  // Qualification.

  static private final String[] Keys = new String[]
  { TagKey, ValueKey };
  
  // Object methods.

  public String toString () { return tagID(); }
  
  // Comparable interface.
  
  public int compareTo (Object object)
  {
    // Sorts by tag using SZTag's label order, then by value ignoring case. A null or non-value
    // argument throws.
    if (object != null) {
      if (object instanceof SZTagValue) {
        int result = this.tag().compareTo(((SZTagValue) object).tag());
        if (result == 0)
        { result = this.value().compareToIgnoreCase(((SZTagValue) object).value()); }
        return result;
      } else
      { 
        throw new IllegalArgumentException("SZTagValue.compareTo: '"+
        object.getClass().getName()+"' not instance of '"+
        this.getClass().getName()+"'.");
      }
    } else
    { throw new IllegalArgumentException("SZTagValue.compareTo: null object."); }
  }
}
