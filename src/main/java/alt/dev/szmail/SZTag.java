/*
 * Maps mail header names to persisted tag objects, one per trimmed, lowercased header, each with a
 * display label. tags() reads header-to-label pairs from this class's configuration. The
 * three-argument tagWithHeader finds or creates the tag for a header under a class-wide lock,
 * while the two-argument form only looks one up in a store. A tag's values come from SZTagValue,
 * and tags sort by label, ignoring case.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SZTag extends SZObject implements Comparable
{
  // Tags.

  static Map tags () {
    SZConfiguration c = SZConfiguration.get(SZTag.class);
    Collection    keys = c.keys();
    if (keys != null) {
      Map map = new HashMap(keys.size());
      Iterator iterator = keys.iterator();
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        // A null value is kept in the map, and tagWithHeader later treats a null label as the
        // header itself.
        String    value = c.get(key,(String) null);
        map.put(key,value);
      }
      return map.isEmpty() ? null : map;
    }
    return null;
  }
  
  // Utilities.

  static SZTag tagWithHeader (String header,String label,SZStore store)
  {
    if (header == null)
    { throw new IllegalArgumentException("SZTag.tagWithHeader: null header"); }
    // Normalizes before lookup, so ' X-Spam ' and 'x-spam' share one tag. The two-argument lookup
    // does no normalizing, so its callers must pass the trimmed, lowercased form to find tags
    // created here.
    header = header.trim().toLowerCase();
    if (label == null)
    { label = header; }
    
    if (store != null) {
      // The lock spans both lookup and creation, so two threads in this JVM cannot both miss the
      // lookup and each create a tag for the same header, which UniqueKeys declares unique.
      synchronized (SZTag.class) {
        SZTag tag = tagWithHeader(header,store);
        if (tag == null) {
          tag = (SZTag) SZObject.createInstanceOfClassInStore(SZTag.class, store, null);
          tag.setHeader(header);
          tag.setLabel(label);
          // Saved at once so that later lookups by header find it.
          tag.saveChanges();
          SZLog.debug("creating '"+tag+"'");
        }
        return tag;
      }
    } else
    { throw new IllegalArgumentException("SZTag.tagWithHeader: null store"); }
  }
  
  public static SZTag tagWithHeader (String header,SZStore store)
  {
    SZTag tag = null;
    if (header == null)
    { throw new IllegalArgumentException("SZTag.tagWithHeader: null header"); }
    else if (store != null) {
      SZQualifier     qualifier = new SZQualifier.KeyValue(HeaderKey,"equal",header);
      SZSpecification spec = new SZSpecification(SZTag.class, qualifier);
      tag = (SZTag) store.objectWithSpecification(spec);
    } else
    { throw new IllegalArgumentException("SZTag.tagWithHeader: null store"); }
    return tag;
  }

  public static Collection tagsWithStore (SZStore store)
  {
    if (store != null)
    { return SZTimeline.objectsOfClassInStore(SZTag.class, store); }
    else
    { throw new IllegalArgumentException("SZTag.tagsWithStore: null store"); }
  }

  // Key - value coding methods.

  static private final String HeaderKey = "header";

  public String header () { return (String) valueForKey(HeaderKey); }

  private void setHeader (String header)
  {
    if (header != null)
    { takeValueForKey(header, HeaderKey); }
    else
    { throw new IllegalArgumentException("SZTag.setHeader: null value"); }
  }

  static private final String LabelKey = "label";

  public String label () { return (String) valueForKey(LabelKey); }

  private void setLabel (String label)
  {
    if (label != null)
    { takeValueForKey(label, LabelKey); }
    else
    { throw new IllegalArgumentException("SZTag.setLabel: null value"); }
  }

  static private final String ValuesKey = "values";
  
  public Collection values () { return SZTagValue.valuesWithTag(this); }
  
  // Constraints.

  static private final String[] UniqueKeys = new String[]
  { HeaderKey };

  // Qualification.

  static private final String[] Keys = new String[]
  { HeaderKey };
  
  // Object methods.

  public String toString () { return header(); }
  
  // Comparable interface.
  
  public int compareTo (Object object)
  {
    // Orders by label ignoring case, so two tags with different headers but labels that differ
    // only in case compare as 0. A null or non-tag argument throws instead of returning a value.
    if (object != null) {
      if (object instanceof SZTag)
      { return this.label().compareToIgnoreCase(((SZTag) object).label()); }
      else
      { 
        throw new IllegalArgumentException("SZTag.compareTo: '"+
        object.getClass().getName()+"' not instance of '"+
        this.getClass().getName()+"'.");
      }
    } else
    { throw new IllegalArgumentException("SZTag.compareTo: null object."); }
  } 
}
