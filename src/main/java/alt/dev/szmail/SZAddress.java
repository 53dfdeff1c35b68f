/*
 * Represents one e-mail or newsgroup address, kept in an SZStore under a normalized address
 * string. valueForAddress builds that string from a javax.mail Address. The factory methods look
 * the string up in the store while holding the store's lock, and only when nothing matches do they
 * create, initialize and save a new object. Initialization derives the type, personal name, an
 * SZName and an SZDomain. The remaining methods build display text, query envelopes and links that
 * name this address, and rank related addresses.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZWWW;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.NewsAddress;

public final class SZAddress extends SZObject implements SZWWW, Comparable {

	private static final String AccountKey = "account";
	private static final String TypeKey = "type";
	static final String DomainKey = "domain";
	static final String AddressKey = "address";
	static final String PersonalKey = "personal";
	static final String NameKey = "name";
	static final String CardKey = "card";
	
	/**
	 * Lists the address as the unique key, matching the address-only lookup in
	 * existingAddressWithAddressInStore.
	 */
	private static final String[] UniqueKeys = {
		AddressKey,
	};

	private static final String[] Keys = {
		AccountKey,
		TypeKey,
		DomainKey,		
		AddressKey,
		PersonalKey,
		NameKey,
	};
	
	public static String valueForAddress(Address address) {
		if (address == null) {
			throw new IllegalArgumentException("SZAddress.valueForAddress: null address.");
		}
		String value = null;
		if (address instanceof InternetAddress) {
			value = ((InternetAddress) address).getAddress();
		}
		if (address instanceof NewsAddress) {
			value = ((NewsAddress) address).getNewsgroup();
		}
		if (value != null) {
			value = value.toLowerCase().trim();
			int index = value.lastIndexOf(';');
			if (index > 0) {
				value = value.substring(0, index).trim();
			}
		}
		if (value == null || value.length() == 0) {
			value = "unknown@unknown.unknown";
		}
		try {
			value = MimeUtility.decodeText(value);
		} catch (Exception exception) {
			SZLog.debug(exception);
		}
		return value;
	}

	/**
	 * Returns null when nothing matches. The query uses the same normalized string that
	 * initWithAddressInEnvelope stores, so the two must stay in step.
	 */
	public static SZAddress existingAddressWithAddressInStore(Address address, SZStore store) {
		if (address == null) {
			throw new IllegalArgumentException("SZAddress.existingAddressWithAddressInStore: null address.");
		}
		if (store == null) {
			throw new IllegalArgumentException("SZAddress.existingAddressWithAddressInStore: null store.");
		}

		String addressString = valueForAddress(address);
		SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(AddressKey, "equal", addressString);
		SZSpecification specification = new SZSpecification(SZAddress.class, qualifier);
		SZAddress object = (SZAddress) store.objectWithSpecification(specification);
		
		return object;
	}

	static SZAddress addressWithAddressInEnvelope(Address address, SZEnvelope envelope) {
		if (address == null) {
			throw new IllegalArgumentException("SZAddress.addressWithAddressInEnvelope: null address.");
		}
		if (envelope == null) {
			throw new IllegalArgumentException("SZAddress.addressWithAddressInEnvelope: null envelope.");
		}
		
		SZStore store = envelope.store();
		// Holding the store's lock across lookup, creation and saveChanges stops two threads from
		// both finding nothing and creating the same address twice. This only works while every
		// creator locks the same store object.
		synchronized (store) {
			SZAddress object = existingAddressWithAddressInStore(address, store);
			if (object == null) {
				// A new address takes the envelope's creation date, so it is dated from the first
				// envelope that produced it.
				SZDate date = envelope.creationDate();
				object = (SZAddress) SZObject.createInstanceOfClassInStore(SZAddress.class, store, date);
				object.initWithAddressInEnvelope(address, envelope);
				object.saveChanges();
			}

			return object;
		}
	}
		
	public static SZAddress addressWithAddressInStore(Address address, SZStore store) {
		if (address == null) {
			throw new IllegalArgumentException("SZAddress.addressWithAddressInStore: null address.");
		}
		if (store == null) {
			throw new IllegalArgumentException("SZAddress.addressWithAddressInStore: null store.");
		}

		synchronized (store) {
			SZAddress object = existingAddressWithAddressInStore(address, store);
			if (object == null) {
				// Without an envelope the creation date is today, and null is passed where the
				// envelope would go.
				SZDate date = SZDate.today();
				object = (SZAddress) SZObject.createInstanceOfClassInStore(SZAddress.class, store, date);
				object.initWithAddressInEnvelope(address, null);
				object.saveChanges();
			}

			return object;
		}
	}
		
	/**
	 * setName and setDomainWithEnvelope are handed this object itself, after its type, address and
	 * personal name are already set.
	 */
	private void initWithAddressInEnvelope(Address address, SZEnvelope envelope) {
		setType(address.getType());
		setAddress(valueForAddress(address));
		if (address instanceof InternetAddress) {
			setPersonal(((InternetAddress) address).getPersonal());
		}
		setName(this);
		setDomainWithEnvelope(this, envelope);
	}
						  
    public SZAccount account() {
    	return (SZAccount) valueForKey(AccountKey);
    }
    
    /**
     * Package-private; SZAccount.setAddress calls it to keep the back-link.
     */
    void setAccount(SZAccount account) {
    	takeValueForKey(account, AccountKey);
    }

    public String address() {
    	return (String) valueForKey(AddressKey);
    }
    
    private void setAddress(String address) {
    	takeValueForKey(address, AddressKey);
    }
    
    public String personal() {
    	return (String) valueForKey(PersonalKey);
    }
    
    public void setPersonal(String personal) {
    	// A null personal name is ignored rather than clearing the stored one. Otherwise the text
    	// is MIME-decoded, and the raw text is kept if decoding fails.
    	if (personal != null) {
    		try {
    			personal = MimeUtility.decodeText(personal);
    		} catch (Exception exception) {
    			SZLog.debug(exception);
    		}
    		takeValueForKey(personal, PersonalKey);
    	}
    }
    
    public String type() {
    	return (String) valueForKey(TypeKey);
    }
    
    private void setType(String type) {
    	takeValueForKey(type, TypeKey);
    }

    public SZName name() {
    	return (SZName) valueForKey(NameKey);
    }
    
    private void setName(SZAddress address) {
    	takeValueForKey(SZName.nameWithAddress(address), NameKey);
	}
	
    public SZCard card() {
    	return (SZCard) valueForKey(CardKey);
    }
    
    void setCard(SZCard value) {
    	takeValueForKey(value, CardKey);
    }
    
	public SZDomain domain() {
    	return (SZDomain) valueForKey(DomainKey);
	}
	
	private void setDomainWithEnvelope(SZAddress address, SZEnvelope envelope) {
		takeValueForKey(SZDomain.domainWithAddressInEnvelope(address, envelope), DomainKey);
	}
	
	public String toString() {
		return address();
	}
	
    public SZFace face() {
		// Falls back from a face for this address to its domain's face. Returns null when neither
		// exists.
		SZFace face = SZFace.face(this);
		if (face == null) {
			SZDomain domain = domain();
			if (domain != null) {
				face = domain.face();
			}
		}
		return face;
    }
    
	public String localAddress() {
		String result = address();
		if (result != null) {
			int index = result.lastIndexOf('@');
			if (index > 0) {
				result = result.substring(0, index);
			}
		}
		return result;
    }
    
	/**
	 * Starts from the personal name with URIs removed, or else the local address. Quote characters
	 * are dropped, along with everything from '(' through the next ')'; the original is kept if
	 * nothing would remain. The text is then split on non-letter-or-digit characters, and each
	 * non-empty part is lower-cased, passed through SZString.capitalizeString and joined with
	 * single spaces. For example, "\"SMITH, john\" (Sales)" becomes "SMITH, john " before the word
	 * pass. When nothing usable is left, the result is "Unknown".
	 */
	public String description() {
		String description = personal();
		if (description != null) {
			description = SZURI.removeUrisFromText(description, store(), creationDate());
		}
		if (description == null) {
			description = localAddress();
		}
		if (description != null) {
			int length = description.length();
			StringBuffer newDescription = new StringBuffer();
			boolean ignoringCharacters = false;
			for (int i = 0; i < length; i++) {
				char character = description.charAt(i);
				// The '(' test runs before the append and the ')' test after it, so both
				// parentheses are dropped along with the text between them.
				if (character == '(') {
					ignoringCharacters = true;
				}
				if (!ignoringCharacters && character != '\'' && character != '"') {
					newDescription.append(character);
				}
				if (character == ')') {
					ignoringCharacters = false;
				}
			}
			if (newDescription.length() > 0) {
				description = newDescription.toString();
			}
		}
		if (description != null) {
			StringBuffer newDescription = new StringBuffer();
			Iterator components = SZString.componentsSeparatedByNonLetterOrDigit(description).iterator();
			while (components.hasNext()) {
				String component = (String) components.next();
				if (component.length() > 0) {
					component = component.toLowerCase();
					component = SZString.capitalizeString(component);
					newDescription.append(component);
					newDescription.append(" ");
				}
			}
			description = SZString.trimWhitespace(newDescription.toString());
		}
		if (description == null || description.length() == 0) {
			description = "Unknown";
		}
		return description;
	}
    
    public Collection envelopes() {
    	// Finds every envelope whose sender is this address.
    	SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("sender", "equal", this);
    	SZSpecification specification = new SZSpecification(SZEnvelope.class, qualifier);
    	Collection envelopes = store().objectsWithSpecification(specification);
    	return envelopes;
    }
    
	public SZDate since() {
	    // Sorts the sender's envelopes in place by creationDate with the flag false and returns
	    // the first one's date. until() does the same with true, so the two differ only in that
	    // flag. When the store gives no collection, it falls back to this address's own creation
	    // date.
	    List envelopes = (List) envelopes();
		if (envelopes != null) {
			Comparator comparator = new SZKeyValue.Comparator("creationDate", false);
			Collections.sort(envelopes, comparator);
			SZEnvelope envelope = (SZEnvelope) envelopes.get(0);
			return envelope.creationDate();
		}
		return creationDate();
	}
    
	public SZOrganization organization() {
		return domain().organization();
    }
    
	public SZDate until() {
	    List envelopes = (List) envelopes();
		if (envelopes != null) {
			Comparator comparator = new SZKeyValue.Comparator("creationDate", true);
			Collections.sort(envelopes, comparator);
			SZEnvelope envelope = (SZEnvelope) envelopes.get(0);
			return envelope.creationDate();
		}
		return creationDate();
	}
   
	public Collection toAddresses() {
        // Takes the links sent from this address, sorts them by their natural order and keeps at
        // most ten. It then collects their "recipient" values. Returns null when the store gives
        // no list.
        SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("sender", "equal", this);
        SZSpecification specification = new SZSpecification(SZLink.class, qualifier);
        List links = store().objectsWithSpecification(specification);
        Collection addresses = null;
        if (links != null) {
        	Collections.sort(links);
        	int count = links.size();
        	if (count > 10) {
        		count = 10;
        	}
        	links = links.subList(0, count);
        	addresses = (Collection) SZKeyValue.valueForKey(links, "recipient");
       	}
        return addresses;                                	
    }

	public Collection fromAddresses() {
        // Mirror of toAddresses: up to ten senders of links received by this address.
        SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("recipient", "equal", this);
        SZSpecification specification = new SZSpecification(SZLink.class, qualifier);
        List links = store().objectsWithSpecification(specification);
        Collection addresses = null;
        if (links != null) {
        	Collections.sort(links);
        	int count = links.size();
        	if (count > 10) {
        		count = 10;
        	}
        	links = links.subList(0, count);
        	addresses = (Collection) SZKeyValue.valueForKey(links, "sender");
       	}
        return addresses;                                	
    }

	public Collection relatedAddresses() {
        // Both lists go into one counted set, so an address met as both recipient and sender is
        // added twice. This address is then removed, and the rest are sorted with the set as
        // Comparator and cut to five. Returns null only when nothing was collected; if this
        // address was the only entry, the result is an empty list.
        SZCountedSet set = new SZCountedSet();
        Collection toAddresses = toAddresses();
        Collection fromAddresses = fromAddresses();
        if (toAddresses != null) {
        	set.addAll(toAddresses);
        }
        if (fromAddresses != null) {
        	set.addAll(fromAddresses);
        }
        if (!set.isEmpty()) {
        	List addresses = new ArrayList(set);
        	addresses.remove(this);
        	Collections.sort(addresses, set);
        	int count = addresses.size();
        	if (count > 5) {
        		count = 5;
        	}
    		addresses = addresses.subList(0, count);
		   	return addresses;
		} else {
			return null;
		}
	}		

	public boolean isValid() {
		boolean result = false;
		
		String address = address();
		// Requires an '@' after at least one character, and strict-mode InternetAddress.parse must
		// accept the string. Parse errors are logged and yield false.
		if (address != null && address.indexOf('@') > 0) {
			try {
				InternetAddress.parse(address, true);
				result = true;
			} catch (Exception exception) {
				SZLog.debug(exception);
			}
		}
		return result;
	}	
	
    /* Implementation of the SZWWW interface. */
    
    public Object who() {
    	// For SZWWW: who is the derived SZName, what is the address string, and when is the
    	// creation date.
    	return name();
    }
    public Object what() {
    	return address();
    }
    public SZDate when() {
    	return creationDate();
    }

    /* Implementation of the Comparable interface. */
    
    public int compareTo(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("SZAddress.compareTo: null object.");
        }
        if (object instanceof SZAddress) {
            // Orders by address text ignoring case.
            return address().compareToIgnoreCase(((SZAddress) object).address());
        }
        throw new IllegalArgumentException("SZAddress.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
    }
}
