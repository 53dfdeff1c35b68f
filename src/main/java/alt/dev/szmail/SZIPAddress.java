/*
 * Extracts IPv4 addresses from the Received headers of a message and resolves host names in the
 * background. addressesWithEnvelope takes the envelope's MimeMessage, and addressesWithMessage
 * walks each Received header. addressesWithString reduces each header to runs of digits and dots,
 * and valueWithString accepts only four-section dotted quads, normalizing them into SZIPAddress
 * values. addressForHost answers only from a shared synchronized cache and starts a Finder thread
 * on a miss, so a host resolves on a later call once that thread has stored its result. Instances
 * compare, hash and test equality by their normalized text.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class SZIPAddress implements Comparable {

     /**
      * Read once when the class loads; when false, addressForHost never starts a lookup and only
      * returns what is already cached.
      */
     private static final boolean __IsLookupEnabled = SZConfiguration.get(SZIPAddress.class).get("lookup.enabled", true);
     /**
      * Host cache keyed by lower-cased host name and filled only by Finder threads; the
      * synchronized wrapper lets those threads and callers use it at the same time.
      */
     private static final Map __addresses = Collections.synchronizedMap(new SZCache(1000));
     private transient String _value = null;
     /**
      * Resolved lazily by address() from _value; it stays null while resolution fails, so each
      * later call retries.
      */
     private transient InetAddress _address = null;

     // Parses a dotted quad of four decimal sections; returns the normalized form or null.
     static String valueWithString(String string) {
          String result = null;
          if((string != null) && (string.length() > 6) && !string.startsWith(".") && !string.endsWith(".")) {
               char[] cArray = string.toCharArray();
               int n = cArray.length;
               int i = 0;
               int ip = 0;
               int iSection = 0;
               while(i < n) {
                    char c = cArray[i];
                    if((c >= '0') && (c <= '9')) {
                         int section = 0;
                         // Reads digits up to the next dot or the end, and any other character
                         // abandons the whole string. When the last digit is consumed, i reaches n
                         // while c keeps that digit, which ends the loop.
                         while((c != '.') && (i < n)) {
                              if((c >= '0') && (c <= '9')) {
                                   section = section * 10 + c - '0';
                                   i++;
                                   if(i < n) {
                                        c = cArray[i];
                                   }
                              } else {
                                   return result;
                              }
                         }
                         if(section > 0xFF) {
                              return result;
                         }
                         ip = (ip << 8) + (section & 0xFF);
                         iSection++;
                         // Steps over the dot that ended the section; two dots in a row then land
                         // on a dot at the top of the loop and return null.
                         i++;
                    } else {
                         return result;
                    }
               }
               // Only exactly four sections give a result; the packed int is unpacked byte by
               // byte, so the output is the canonical decimal form with no leading zeros.
               result = ((iSection != 4) ? null : new StringBuffer().append((ip >>> 24) & 0xFF).append(".").append((ip >>> 16) & 0xFF).append(".").append((ip >>> 8) & 0xFF).append(".").append((ip >>> 0) & 0xFF).toString());
          }
          return result;
     }

     /**
      * Returns null for text that is not a valid quad, which lets callers filter candidates
      * without catching anything.
      */
     private static SZIPAddress addressWithString(String string) {
          SZIPAddress address = null;
          if(string != null) {
               String value = valueWithString(string);
               if(value != null) {
                    address = new SZIPAddress();
                    address.setValue(value);
               }
          } else {
               throw new IllegalArgumentException("SZIPAddress.addressWithString: null message.");
          }
          return address;
     }

     private static Collection addressesWithString(String text) {
          Collection addresses = null;
          if(text != null) {
               char[] cArray = text.toCharArray();
               int n = cArray.length;
               int i = 0;
               StringBuffer sb = new StringBuffer(n);
               // Keep only digits and dots; everything else separates candidates.
               while(i < n) {
                    char c = cArray[i];
                    if((c != '.') && ((c < '0') || (c > '9'))) {
                         c = ' ';
                    }
                    sb.append(c);
                    i++;
               }
               if(sb.length() > 6) {
                    addresses = new ArrayList();
                    Collection candidates = SZString.componentsSeparatedBySpace(sb.toString());
                    if(candidates != null) {
                         for(Iterator iterator = candidates.iterator(); iterator.hasNext();) {
                              String string = (String)(iterator.next());
                              SZIPAddress address = addressWithString(string);
                              if(address != null) {
                                   addresses.add(address);
                              }
                         }
                         // An empty result is returned as null, never as an empty collection.
                         if(addresses.isEmpty()) {
                              addresses = null;
                         }
                    } else {
                         addresses = null;
                    }
               }
          } else {
               throw new IllegalArgumentException("SZIPAddress.addressesWithString: null message.");
          }
          return addresses;
     }

     private static Collection addressesWithMessage(MimeMessage message) throws MessagingException {
          Collection addresses = null;
          if(message != null) {
               addresses = new ArrayList();
               String[] received = message.getHeader("Received");
               if((received != null) && (received.length > 0)) {
                    // Addresses from every Received header are appended in header order, and
                    // duplicates are kept.
                    for(int i = 0, n = received.length; i < n; i++) {
                         String header = received[i];
                         Collection headerAddresses = addressesWithString(header);
                         if(headerAddresses != null) {
                              addresses.addAll(headerAddresses);
                         }
                    }
               }
               // Null when no header yields an address, matching addressesWithString's convention.
               if(addresses.isEmpty()) {
                    addresses = null;
               }
          } else {
               throw new IllegalArgumentException("SZIPAddress.addressesWithMessage: null message.");
          }
          return addresses;
     }

     static Collection addressesWithEnvelope(SZEnvelope envelope) {
          Collection addresses = null;
          if(envelope != null) {
               // Any failure while reading the message is logged and yields null, the same result
               // as a message without addresses.
               try {
                    MimeMessage message = envelope.mail().message();
                    addresses = addressesWithMessage(message);
               } catch (Exception e) {
                    SZLog.warning(e);
               }
          } else {
               throw new IllegalArgumentException("SZIPAddress.addressesWithEnvelope: null envelope.");
          }
          return addresses;
     }

     private static Map addresses() {
          return __addresses;
     }

     // Returns the cached address, if any; on a miss starts a background lookup that fills the cache.
     public static InetAddress addressForHost(String host) {
          InetAddress address = null;
          if(host != null) {
               // Lower-casing makes lookups case-insensitive and matches the key under which
               // Finder stores its result.
               String key = host.toLowerCase();
               address = (InetAddress)(addresses().get(key));
               // A miss returns null at once. Each miss starts its own thread, including repeated
               // misses for the same host before the first lookup finishes.
               if((address == null) && __IsLookupEnabled) {
                    Runnable runnable = new Finder(key);
                    String threadName = new StringBuffer().append(runnable.getClass().getName()).append(":").append(key).toString();
                    Thread thread = new Thread(SZSystem.group(), runnable, threadName);
                    // Daemon threads do not keep the JVM running, so pending lookups are simply
                    // dropped at exit.
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
               }
          } else {
               throw new IllegalArgumentException("SZIPAddress.addressForHost: null host.");
          }
          return address;
     }

     public String value() {
          return _value;
     }

     private void setValue(String value) {
          _value = value;
     }

     public String toString() {
          return value();
     }

     public InetAddress address() {
          if(_address == null) {
               try {
                    // value() holds a normalized dotted quad, so getByName parses it as a literal
                    // instead of querying DNS.
                    _address = InetAddress.getByName(value());
               } catch (Exception e) {
                    SZLog.warning(e);
               }
          }
          return _address;
     }

     public boolean isPrivate() {
          // An address that cannot be resolved counts as private.
          boolean result = true;
          InetAddress address = address();
          if(address != null) {
               result = false;
               byte[] bArray = address().getAddress();
               if((bArray[0] == 10) // 10.0.0.0 - 10.255.255.255 local
               || ((bArray[0] == (byte)0xAC) && (bArray[1] >= 0x10) && (bArray[1] <= 0x1F)) // 172.16.0.0 - 172.31.255.255 local
               || ((bArray[0] == (byte)0xC0) && (bArray[1] == (byte)0xA8)) // 192.168.0.0 - 192.168.255.255 local
               || ((bArray[0] == 0) && (bArray[1] == 0) && (bArray[2] == 0) && (bArray[3] == 0))
               || ((bArray[0] == 127) && (bArray[1] == 0) && (bArray[2] == 0) && (bArray[3] == 1))) {
                    result = true;
               }
          }
          return result;
     }

     public int compareTo(Object object) {
          int result = -1;
          if(object != null) {
               // Compares case-insensitively against any object's toString, so it can also order
               // against plain strings.
               result = value().compareToIgnoreCase(object.toString());
          } else {
               throw new IllegalArgumentException("SZIPAddress.compareTo: null object.");
          }
          return result;
     }

     public boolean equals(Object object) {
          // String.valueOf turns a null value into "null", so equals and hashCode stay consistent
          // even before setValue has run.
          return (object instanceof SZIPAddress) && String.valueOf(value()).equals(((SZIPAddress)object).value());
     }

     public int hashCode() {
          return String.valueOf(value()).hashCode();
     }

     /**
      * Resolves one host on its own thread and stores the result in the shared cache.
      */
     private static final class Finder implements Runnable {

          private String _host = null;

          private Finder(String host) {
               setHost(host);
          }

          private String host() {
               return _host;
          }

          private void setHost(String value) {
               if(value != null) {
                    _host = value;
               } else {
                    throw new IllegalArgumentException("SZIPAddress.Finder.setHost: null value.");
               }
          }

          public void run() {
               try {
                    String host = host();
                    // On failure, nothing is cached and the exception is only logged at debug
                    // level, so the next addressForHost call for that host tries again.
                    InetAddress address = InetAddress.getByName(host);
                    address.getHostAddress();
                    // getHostName and getCanonicalHostName perform reverse lookups whose results
                    // the InetAddress keeps, so the work happens here on the background thread
                    // rather than in callers that later read names from the cached object.
                    address.getHostName();
                    address.getCanonicalHostName();
                    addresses().put(host, address);
               } catch (Exception e) {
                    SZLog.debug(e.toString());
               }
          }

     }

}
