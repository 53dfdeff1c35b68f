/*
 * Holds a mail account as a key-value object in an SZStore. Identity, name, address, service,
 * transport, status and two flags are read and written through valueForKey and takeValueForKey
 * under the string keys below. accountWithValuesInStore creates the object in the store and copies
 * four map entries into it. Setting an address also points that address back at this account.
 * Reads of status and the flags fall back to defaults when nothing is stored, and accounts sort by
 * their toString text.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.util.Map;

public final class SZAccount extends SZObject implements Comparable {

	private static final String IdentityKey = "identity";
	private static final String NameKey = "name";
	private static final String AddressKey = "address";
	private static final String ServiceKey = "service";
	private static final String TransportKey = "transport";
	private static final String StatusKey = "status";
	private static final String ShouldUseGoogleKey = "shouldUseGoogle";
	private static final String IsEnabledKey = "isEnabled";
	
	private static final String[] UniqueKeys = {
	};

	private static final String[] Keys = {
	};
	
    /**
     * Copies only the "name", "address", "service" and "transport" entries. A missing entry sets
     * null, and a value of the wrong type fails its cast with ClassCastException. Identity, status
     * and flags stay unset, so they read as their defaults. The new account is not saved by this
     * method.
     */
    public static SZAccount accountWithValuesInStore(Map values, SZStore store) {
        if (values == null) {
        	throw new IllegalArgumentException("SZIdentity.accountWithValuesInStore: null values.");
        }
        if (store == null) {
        	throw new IllegalArgumentException("SZIdentity.accountWithValuesInStore: null store.");
        }

        // Passes null as the date argument, unlike SZAddress, which passes an envelope date or
        // today.
        SZAccount account = (SZAccount) SZObject.createInstanceOfClassInStore(SZAccount.class, store, null);
	    account.setName((String) values.get("name"));
	    account.setAddress((SZAddress) values.get("address"));
	    account.setService((SZService) values.get("service"));
	    account.setTransport((SZTransport) values.get("transport"));
	    
        return account;
    }

    public SZIdentity identity() {
    	return (SZIdentity) valueForKey(IdentityKey);
    }
    
    public void setIdentity(SZIdentity identity) {
    	takeValueForKey(identity, IdentityKey);
    }

    public String name() {
    	return (String) valueForKey(NameKey);
    }
    
    public void setName(String name) {
    	takeValueForKey(name, NameKey);
    }

    public SZAddress address() {
    	return (SZAddress) valueForKey(AddressKey);
    }
    
    public void setAddress(SZAddress address) {
    	takeValueForKey(address, AddressKey);
        // Keeps both sides linked, so the address records this account as its owner. A null
        // address clears only this side.
        if (address != null) {
            address.setAccount(this);
        }
    }

    public SZService service() {
    	return (SZService) valueForKey(ServiceKey);
    }
    
    public void setService(SZService service) {
    	takeValueForKey(service, ServiceKey);
    }

    public SZTransport transport() {
    	return (SZTransport) valueForKey(TransportKey);
    }
    
    public void setTransport(SZTransport transport) {
    	takeValueForKey(transport, TransportKey);
    }

    /**
     * A stored status goes through SZString.breakString and is lower-cased. With none stored, the
     * status is derived from isEnabled, so a fresh account reports "enabled".
     */
    public String status() {
    	String status = (String) valueForKey(StatusKey);
        if (status != null) {
            status = SZString.breakString(status).toLowerCase();
        } else {
        	status = isEnabled() ? "enabled" : "disabled";
        }
        return status;
    }

    /**
     * Package-private, so only code in this package can store a status.
     */
    void setStatus(String status) {
    	takeValueForKey(status, StatusKey);
    }

    /**
     * An unset flag reads as false.
     */
    public boolean shouldUseGoogle() {
    	Boolean value = (Boolean) valueForKey(ShouldUseGoogleKey);
        if (value != null) {
            return value.booleanValue();
        }
        return false;
    }

    public void setShouldUseGoogle(boolean value) {
    	// The boolean is autoboxed to a Boolean, matching the cast in the getter.
    	takeValueForKey(value, ShouldUseGoogleKey);
    }

    /**
     * An unset flag reads as true, which is why status() on a new account gives "enabled".
     */
    public boolean isEnabled() {
    	Boolean value = (Boolean) valueForKey(IsEnabledKey);
        if (value != null) {
            return value.booleanValue();
        }
        return true;
    }

    public void setIsEnabled(boolean value) {
    	takeValueForKey(value, IsEnabledKey);
    }

	public String toString() {
		if (address() != null) {
			return address().address();
		}
		return name();
	}

    /* Implementation of the Comparable interface. */
    
    public int compareTo(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("SZAccount.compareTo: null object.");
        }
        if (object instanceof SZAccount) {
            // String.valueOf turns a null toString into "null", so accounts with neither address
            // nor name compare as the text "null" rather than throwing.
            return String.valueOf(toString()).compareTo(String.valueOf(object.toString()));
        }
        throw new IllegalArgumentException("SZAccount.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
    }
}
