/*
 * Persistent user identities are kept in the default SZStore and looked up by lower-cased name,
 * with passwords held only as hex-encoded SHA digests. Static factories create the administrator
 * and a default identity for the operating-system user on demand. identities() caches the full
 * list until newIdentityWithName clears it. Each identity's identifier, taken from its object id,
 * names its own mail store, object store and queues, and a userInfo map holds free-form values
 * under a private lock. Flags read through isEnabled, so a disabled identity reports no
 * administrator rights, hint or auto-login and fails every password check.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZInfo;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class SZIdentity extends SZObject implements SZInfo, Comparable {

     private static final String __AdministratorName = "administrator";
     /**
      * Standard JCA name of SHA-1; changing it invalidates every stored signature, because checks
      * compare digests.
      */
     private static final String __MessageDigestName = "SHA";
     private static final String __NameKey = "name";
     private static final String __SignatureKey = "signature";
     private static final String __AccountsKey = "accounts";
     static final String UserInfoKey = "userInfo";
     private static final String __HasAutoLoginKey = "hasAutoLogin";
     private static final String __HasHintKey = "hasHint";
     private static final String __IsAdministratorKey = "isAdministrator";
     private static final String __IsEnabledKey = "isEnabled";
     private static final String[] __UniqueKeys = {__NameKey,};
     private static final String[] __Keys = {};
     /**
      * Class-wide cache of all identities, built lazily by identities() and cleared by
      * newIdentityWithName; it is guarded by the class lock of the synchronized static methods.
      */
     private static Collection _Identities = null;

     public static SZIdentity identityWithName(String name) {
          SZIdentity identity = null;
          if(name != null) {
               SZStore store = SZStore.defaultStore();
               // Names are stored lower-cased, so the query lower-cases too and mixed-case input
               // finds the same identity.
               SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(__NameKey, "equal", name.toLowerCase());
               SZSpecification specification = new SZSpecification(SZIdentity.class, qualifier);
               identity = (SZIdentity)(store.objectWithSpecification(specification));
          } else {
               throw new IllegalArgumentException("SZIdentity.identityWithName: null name.");
          }
          return identity;
     }

     /**
      * Synchronized on the class so the existence check and the creation cannot interleave with
      * another call to this method. A duplicate name throws IllegalStateException instead of
      * returning the existing identity.
      */
     public static synchronized SZIdentity newIdentityWithName(String name, String password) {
          SZIdentity identity = null;
          if(name != null) {
               if(identityWithName(name) == null) {
    
                    SZStore store = SZStore.defaultStore();
                    identity = (SZIdentity)(createInstanceOfClassInStore(SZIdentity.class, store, null));
                    identity.setName(name.toLowerCase());
                    // A null password leaves no signature, since setSignature ignores null, and
                    // such an identity fails every hasValidSignature check.
                    identity.setSignature(password);
                    // The identity is saved before its store. The cached list is then cleared, so
                    // the next identities() call reloads it with this identity included.
                    identity.saveChanges();
                    store.saveChanges();
                    _Identities = null;
               } else {
                    throw new IllegalStateException(new StringBuffer().append("SZIdentity.newIdentityWithName: name '").append(name).append("' already exists.").toString());
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.newIdentityWithName: null name.");
          }
          return identity;
     }

     /**
      * This method and newIdentityWithName both lock the class, and Java monitors are reentrant,
      * so the nested call does not block.
      */
     public static synchronized SZIdentity administrator() {
          SZIdentity administrator = null;
          String name = __AdministratorName;
          administrator = identityWithName(name);
          SZLog.debug(new StringBuffer().append("administrator: ").append(administrator).toString());
          if(administrator == null) {
               // No built-in password: the administrator can log in once a password is set.
               administrator = newIdentityWithName(name, null);
               // isEnabled is left unset, which isEnabled reads as true, so the administrator flag
               // takes effect at once.
               administrator.setIsAdministrator(Boolean.TRUE);
               administrator.saveChanges();
               administrator.store().saveChanges();
          }
          return administrator;
     }

     public static String defaultIdentityName() {
          // Whitespace is removed from the operating-system account name; identityWithName then
          // lower-cases the result.
          return SZString.removeWhitespace(System.getProperty("user.name"));
     }

     public static synchronized SZIdentity defaultIdentity() {
          String name = defaultIdentityName();
          SZIdentity identity = identityWithName(name);
          if(identity == null) {
               identity = newIdentityWithName(name, null);
               SZLog.info("Creating default identity.");
               // Together these three flags satisfy every condition hasAutoLogin checks, so it
               // reports true for this identity even though it has no password.
               identity.setIsAdministrator(Boolean.TRUE);
               identity.setIsEnabled(Boolean.TRUE);
               identity.setHasAutoLogin(Boolean.TRUE);
               identity.saveChanges();
               identity.store().saveChanges();
          }
          return identity;
     }

     public static SZIdentity identityWithNameAndSignature(String name, String signature) {
          SZIdentity result = null;
          if(name != null) {
               if(signature != null) {
                    SZIdentity identity = identityWithName(name);
                    // Returns null alike for an unknown name, a disabled identity, an identity
                    // with no signature and a wrong password, so callers cannot tell these cases
                    // apart.
                    if((identity != null) && identity.hasValidSignature(signature)) {
                         result = identity;
                    }
               } else {
                    throw new IllegalArgumentException("SZIdentity.identityWithNameAndSignature: null signature.");
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.identityWithNameAndSignature: null name.");
          }
          return result;
     }

     public static SZIdentity identityWithStore(SZStore store) {
          SZIdentity identity = null;
          if(store != null) {
               // Linear scan of the cached list; the first identity whose own object store equals
               // the given store wins, and null means no identity matched.
               Collection identities = identities();
               if(identities != null) {
                    for(Iterator iElements = identities.iterator(); iElements.hasNext();) {
                         SZIdentity candidate = (SZIdentity)(iElements.next());
                         if((candidate.objectStore()).equals(store)) {
                              identity = candidate;
                              break;
                         }
                    }
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.identityWithStore: null store.");
          }
          return identity;
     }

     public static synchronized Collection identities() {
          if(_Identities == null) {
               // A null result means no identity is stored yet. The list returned below is the
               // shared cache itself, not a per-caller collection.
               _Identities = SZTimeline.objectsOfClassInStore(SZIdentity.class, SZStore.defaultStore());
               if(_Identities == null) {
                    // Created first, since creating an identity resets _Identities.
                    SZIdentity identity = defaultIdentity();
                    _Identities = new ArrayList();
                    _Identities.add(identity);
               }
               SZLog.debug(_Identities);
          }
          return _Identities;
     }

     // Instance methods.

     public String name() {
          return (String)(valueForKey(__NameKey));
     }

     public void setName(String name) {
          takeValueForKey(name, __NameKey);
     }

     private String signature() {
          return (String)(valueForKey(__SignatureKey));
     }

     private String digestValue(String value) {
          String digestValue = null;
          if(value != null) {
               try {
                    // getBytes uses the platform's default charset, so the digest of a non-ASCII
                    // password depends on that charset.
                    byte[] stringBytes = value.getBytes();
                    MessageDigest digest = MessageDigest.getInstance(__MessageDigestName);
                    byte[] digestBytes = digest.digest(stringBytes);
                    // Hex encoding lets the digest be stored and compared as a string; a missing
                    // algorithm surfaces as an unchecked RuntimeException.
                    digestValue = SZHexCoder.encode(digestBytes);
               } catch (Exception e) {
                    throw new RuntimeException(new StringBuffer().append("SZIdentity.digestValue: ").append(e).toString());
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.digestValue: null value.");
          }
          return digestValue;
     }

     /**
      * Null is ignored, so this method can set or replace a password but never clear one.
      */
     public void setSignature(String value) {
          if(value != null) {
               takeValueForKey(digestValue(value), __SignatureKey);
          }
     }

     public boolean hasSignature() {
          boolean result = false;
          if(signature() != null) {
               result = true;
          }
          return result;
     }

     public boolean hasValidSignature(String value) {
          boolean result = false;
          // Disabled identities fail whatever the password. Otherwise the stored digest is
          // compared with the digest of the candidate, so equal passwords give equal hex strings.
          if((value != null) && (isEnabled())) {
               String signature = signature();
               if(signature != null) {
                    result = signature.equals(digestValue(value));
               } else {
                    SZLog.debug("No signature.");
               }
          }
          return result;
     }

     public Collection accounts() {
          return (Collection)(valueForKey(__AccountsKey));
     }
     public void setAccounts(Collection accounts) {
          takeValueForKey(accounts, __AccountsKey);
     }
     /**
      * Sets the account's back reference before adding it. The collection is then written back
      * under the accounts key, so a newly created set is stored with the identity.
      */
     public void addToAccounts(SZAccount account) {
          if(account != null) {
               Collection accounts = accounts();
               if(accounts == null) {
                    accounts = new HashSet();
               }
               account.setIdentity(this);
               accounts.add(account);
               setAccounts(accounts);
          } else {
               throw new IllegalArgumentException("SZIdentity.addToAccounts: null value.");
          }
     }

     public void removeFromAccounts(SZAccount account) {
          if(account != null) {
               Collection accounts = accounts();
               if(accounts != null) {
                    // The account is detached and saved before it leaves the collection. When the
                    // identity has no accounts at all, nothing happens, and the back reference is
                    // left as it was.
                    account.setIdentity(null);
                    account.saveChanges();
                    accounts.remove(account);

 SZLog.debug(account);
 SZLog.debug(accounts);
                    setAccounts(accounts);
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.removeFromAccounts: null value.");
          }
     }

     /**
      * Returns the first enabled account that has both an address and a transport. With the
      * HashSet that addToAccounts creates, iteration order is unspecified, so which of several
      * qualifying accounts comes back is not fixed.
      */
     public SZAccount defaultAccount() {
          SZAccount defaultAccount = null;
          Collection accounts = accounts();
          if((accounts != null) && !accounts.isEmpty()) {
               for(Iterator iAccounts = accounts.iterator(); iAccounts.hasNext();) {
                    SZAccount account = (SZAccount)(iAccounts.next());
                    if(account.isEnabled() && (account.address() != null) && (account.transport() != null)) {
                         defaultAccount = account;
                         break;
                    }
               }
          }
          return defaultAccount;
     }

     public SZAccount accountWithAddress(String address) {
          SZAccount foundAccount = null;
          if(address != null) {
               Collection accounts = accounts();
               if((accounts != null) && !accounts.isEmpty()) {
                    for(Iterator iAccounts = accounts.iterator(); iAccounts.hasNext();) {
                         SZAccount account = (SZAccount)(iAccounts.next());
                         SZAddress accountAddress = account.address();
                         // Addresses match case-insensitively against each account's address
                         // string, and accounts without an address are skipped.
                         if((accountAddress != null) && address.equalsIgnoreCase(accountAddress.address())) {
                              foundAccount = account;
                              break;
                         }
                    }
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.accountWithAddress: null address.");
          }
          return foundAccount;
     }

     /**
      * An unset flag reads as false. Because isAdministrator already requires isEnabled, a
      * disabled default identity reports false here even though its stored flag is true.
      */
     public Boolean hasAutoLogin() {
          Boolean result = Boolean.FALSE;
          if(isEnabled() && isAdministrator()) { // Auto-login only for enabled administrators.
               Boolean hasAutoLogin = (Boolean)(valueForKey(__HasAutoLoginKey));
               if(hasAutoLogin != null) {
                    result = hasAutoLogin;
               }
          }
          return result;
     }
     public void setHasAutoLogin(Boolean value) {
          takeValueForKey(value, __HasAutoLoginKey);
     }

     public Boolean hasHint() {
          Boolean result = Boolean.FALSE;
          if(isEnabled()) {
               Boolean hasHint = (Boolean)(valueForKey(__HasHintKey));
               if(hasHint != null) {
                    result = hasHint;
               }
          }
          return result;
     }

     public void setHasHint(Boolean value) {
          takeValueForKey(value, __HasHintKey);
     }

     /**
      * False for disabled identities whatever the stored value, so disabling an identity also
      * withdraws its administrator rights and auto-login.
      */
     public Boolean isAdministrator() {
          Boolean result = Boolean.FALSE;
          if(isEnabled()) {
               Boolean isAdministrator = (Boolean)(valueForKey(__IsAdministratorKey));
               if(isAdministrator != null) {
                    result = isAdministrator;
               }
          }
          return result;
     }
     public void setIsAdministrator(Boolean value) {
          takeValueForKey(value, __IsAdministratorKey);
     }

     /**
      * An unset flag means enabled, so identities created by newIdentityWithName stay enabled
      * until setIsEnabled(Boolean.FALSE) is called.
      */
     public Boolean isEnabled() {
          Boolean result = Boolean.FALSE;
          Boolean isEnabled = (Boolean)(valueForKey(__IsEnabledKey));
          if(isEnabled != null) {
               result = isEnabled;
          } else {
               result = Boolean.TRUE;
          }
          return result;
     }
     public void setIsEnabled(Boolean value) {
          takeValueForKey(value, __IsEnabledKey);
     }

     public String toString() {
          return name();
     }

     private transient String _identifier = null;

     /**
      * Built once under the instance lock from the object id's uuid and kept only in memory. It is
      * the shared name of this identity's mail store, object store and queues, so all of them
      * depend on it staying the same.
      */
     public String identifier() {
          synchronized(this) {
               if(_identifier == null) {
                    _identifier = new String(id().uuid());
               }
          }
          return _identifier;
     }

     // Connection management.

     public SZMailStore mailStore() {
          return SZMailStore.storeWithName(identifier());
     }

     public SZStore objectStore() {
          return SZStore.storeWithName(identifier());
     }

     public SZQueue queue() {
          return SZQueue.queueWithName(identifier());
     }
     public SZQueue outgoingQueue() {
          // The suffixes keep the outgoing and exception queues separate from the same identity's
          // main queue.
          return SZQueue.queueWithName(new StringBuffer().append(identifier()).append(".outgoing").toString());
     }

     public SZQueue exceptionQueue() {
          return SZQueue.queueWithName(new StringBuffer().append(identifier()).append(".exception").toString());
     }
    
     // Interface SZInfo.

     private final transient Object _infoLock = new Object();

     /**
      * Returns a copy of the keys, or null when the map is absent or empty, so callers can iterate
      * it while other threads change the info.
      */
     public Collection infoKeys() {
          Collection result = null;
          Map info = (Map)(valueForKey(UserInfoKey));
          if(info != null) {
               synchronized(_infoLock) {
                    if(!info.isEmpty()) {
                         result = new ArrayList(info.keySet());
                    }
               }
          }
          return result;
     }

     public Object getInfo(Object key) {
          Object result = null;
          if(key != null) {
               synchronized(_infoLock) {
                    Map info = (Map)(valueForKey(UserInfoKey));
                    if(info != null) {
                         result = info.get(key);
                    }
               }
          }
          return result;
     }

     /**
      * A null value removes the key, and a map left empty is stored as null, so infoKeys and
      * getInfo then see no map at all. The first non-null value creates the map, and every call
      * writes the map back under userInfo.
      */
     public void putInfo(Object key, Object value) {
          if(key != null) {
               synchronized(_infoLock) {
                    Map info = (Map)(valueForKey(UserInfoKey));
                    if((info == null) && (value != null)) {
                         info = new HashMap();
                    }
                    if(value != null) {
                         info.put(key, value);
                    } else if (value == null) {
                         if(info != null) {
                              info.remove(key);
                              if(info.isEmpty()) {
                                   info = null;
                              }
                         }
                    }
                    takeValueForKey(info, UserInfoKey);
               }
          }
     }

     // Interface Comparable

     public int compareTo(Object object) {
          int result = 0;
          if(object != null) {
               if(object instanceof SZIdentity) {
                    // Case-sensitive comparison of names, which the factories store lower-cased;
                    // any object that is not an SZIdentity is rejected.
                    result = name().compareTo(((SZIdentity)object).name());
               } else {
                    throw new IllegalArgumentException(new StringBuffer().append("SZIdentity.compareTo: '").append(object.getClass().getName()).append("' not instance of '").append(getClass().getName()).append("'.").toString());
               }
          } else {
               throw new IllegalArgumentException("SZIdentity.compareTo: null object.");
          }
          return result;
     }

}
