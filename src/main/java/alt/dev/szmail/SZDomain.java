/*
 * Keeps one stored domain record per lowercase host name: the host part of a mail address is
 * looked up by name in the address's store, and a new record is created on the first miss, linked
 * to a TLD and an organization. The accessors read stored key values. The derived views (related
 * addresses, first and last address dates, matching URIs, a readable description) query the store
 * again on every call, and domains are ordered by that description.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class SZDomain extends SZObject implements Comparable {

static final char Separator = '@';

static final String NameSeparator = ".";

private static final String NameKey = "name";

static final String OrganizationKey = "organization";

static final String TldKey = "tld";

private static final String[] UniqueKeys = {NameKey};

private static final String[] Keys = {NameKey, OrganizationKey, TldKey};

///////////////////////////////////////////////////////////////////////////////

private static String nameForAddress(SZAddress address) {

if(address == null)
	throw new IllegalArgumentException(
		"SZDomain.nameForAddress: null address.");
String ret = null;
final String a = address.address();
if(a != null) {
	final int idx = a.lastIndexOf(Separator);
	if(idx > 0)
		ret = a.substring(idx + 1).trim();
	}
// A missing or empty host becomes "unknown.unknown", so this method never returns null and all
// unparseable addresses share one domain record.
if(ret == null || ret.length() == 0)
	ret = "unknown" + NameSeparator + "unknown";
return ret.toLowerCase();
}

static SZDomain domainWithAddressInEnvelope(
	SZAddress address, SZEnvelope envelope) {

if(address == null)
	throw new IllegalArgumentException(
		"SZDomain.domainWithAddressInEnvelope: null address.");
final String name = nameForAddress(address);
if(name != null) {
	final SZStore store = address.store();
	// Locking the store makes the lookup and the create one step for threads using the same store
	// object, so two threads cannot both miss and create records with the same name.
	synchronized(store) {
		SZQualifier qualifier;
		SZSpecification spec;
		qualifier = new SZQualifier.KeyValue(NameKey, "equal", name);
		spec = new SZSpecification(SZDomain.class, qualifier);
		SZDomain ret = (SZDomain)store.objectWithSpecification(spec);
		if(ret == null) {
			final SZDate creation = address.creationDate();
			ret = (SZDomain)SZObject.createInstanceOfClassInStore(
				SZDomain.class, store, creation);
			// The name is stored before the TLD and organization helpers run, because both of them
			// receive this partly built domain.
			ret.setName(name);
			ret.setTld(ret);
			ret.setOrganization(envelope);
			// Changes are saved only when a record is created; an existing match is returned
			// unchanged and the envelope is ignored.
			ret.saveChanges();
			}
		return ret;
		}
	}
else
	SZLog.warning("null name ('" + address + "')");
return null;
}

public static SZDomain existingDomainWithValueInStore(String value, 
	SZStore store){

if(value == null)
	throw new IllegalArgumentException(
		"SZDomain.existingDomainWithValueInStore: null value.");
if(store == null)
	throw new IllegalArgumentException(
		"SZDomain.existingDomainWithValueInStore: null store.");
SZQualifier qualifier = 
	new SZQualifier.KeyValue(NameKey, "equal", value.toLowerCase());
SZSpecification spec = new SZSpecification(SZDomain.class, qualifier);
return (SZDomain)store.objectWithSpecification(spec);
}

public String name() {

String ret = (String)valueForKey(NameKey);
if(ret == null)
	ret = "unknown" + NameSeparator + "unknown";
return ret;
}

private void setName(String name) {

takeValueForKey(name, NameKey);
}

public SZOrganization organization() {

return (SZOrganization)valueForKey(OrganizationKey);
}

private void setOrganization(SZEnvelope envelope) {

final SZOrganization organization = 
	SZOrganization.organizationWithEnvelopeInDomain(envelope, this);
takeValueForKey(organization, OrganizationKey);
}

public SZTLD tld() {

return (SZTLD)valueForKey(TldKey);
}

private void setTld(SZDomain domain) {

final SZTLD tld = SZTLD.tldWithDomain(domain);
// If no TLD is found, the key stays unset and tld() returns null.
if(tld != null)
	takeValueForKey(tld, TldKey);
}

public String toString() {

return name();
}

public SZFace face() {

// A face of the domain's own takes priority; otherwise the TLD's face is used, if there is a TLD.
SZFace ret = SZFace.face(this);
if(ret == null){
	final SZTLD tld = tld();
	if(tld != null)
		ret = tld.face();
	}
return ret;
}

public String localName() {

String ret = name();
if(ret != null){
	// The TLD code is stripped first and then the dot left behind, so "mail.example.com" with code
	// "com" becomes "mail.example".
	ret = SZString.removeSuffix(ret, tld().code());
	ret = SZString.removeSuffix(ret, NameSeparator);
	}
return ret;
}

public String description() {

final String name = name();
if(name == null)
	throw new IllegalStateException("SZDomain.description: null name.");
final StringBuffer buf = new StringBuffer();
final List l = SZString.componentsSeparatedByString(name, NameSeparator);
final Iterator ii;
// Labels are reversed and the first one (the TLD) is dropped, so "mail.example.com" reads "Example
// Mail"; a single-label name keeps that label, and empty labels from doubled dots are skipped.
Collections.reverse(l);
if(l.size() > 1)
	l.remove(0);
for(ii = l.iterator(); ii.hasNext(); ){
	final String next = (String)ii.next();
	if(next.length() > 0){
		buf.append(SZString.capitalizeString(next));
		buf.append(" ");
		}
	}
return SZString.trimWhitespace(buf.toString());
}

public Collection addresses(){

SZQualifier qualifier = 
	new SZQualifier.KeyValue("domain", "equal", this);
SZSpecification spec = new SZSpecification(SZAddress.class, qualifier);
return store().objectsWithSpecification(spec);
}

public Collection names(){

Collection ret = null;
final Collection addresses = addresses();
if (addresses != null) {
	final Collection names = 
		(Collection)SZKeyValue.valueForKey(addresses, "name");
	// The HashSet collapses repeated names across this domain's addresses.
	ret = new HashSet(names);
	}
return ret;
}

public SZDate since(){

SZDate ret = null;
final List addresses = (List)addresses();
if(addresses != null) {
	final SZKeyValue.Comparator cmp = new SZKeyValue.Comparator(
		"creationDate", false);
	// since and until differ only in the comparator flag. Each sorts the fetched list in place and
	// takes its first element, so the two methods return opposite ends of the address creation
	// dates.
	Collections.sort(addresses, cmp);
	final SZAddress address = (SZAddress)addresses.get(0);
	ret = address.creationDate();
	}
else
	ret = creationDate();
return ret;
}

public SZDate until(){

SZDate ret = null;
final List addresses = (List)addresses();
if(addresses != null) {
	final SZKeyValue.Comparator cmp = 
		new SZKeyValue.Comparator("creationDate", true);
	Collections.sort(addresses, cmp);
	final SZAddress address = (SZAddress)addresses.get(0);
	ret = address.creationDate();
	}
else
	ret = creationDate();
return ret;
}

public Collection uris() {

Collection ret = null;
String name = name();
if(name != null)
	name = SZString.trimNonLetterOrDigit(name);
// Only names longer than two characters after trimming are searched, because the pattern wraps the
// name in wildcards.
if((name != null) && (name.length() > 2)) {
	final SZQualifier qualifier = new SZQualifier.KeyValue(
		"value", "like", "*" + name + "*");
	final SZSpecification spec = new SZSpecification(SZURI.class, qualifier);
	ret = store().objectsWithSpecification(spec);
	}
return ret;
}

public URI uri(){

URI ret = null;
try{
	ret = new URI("http://www." + name());
	}
catch(Exception xc){
	SZLog.warning(xc);
	}
return ret;
}

public SZLocation location() {

return SZLocation.locationWithDomain(this);
}

///////////////////////////////////////////////////////////////////////////////

public int compareTo(Object object) {

if(object == null)
	throw new IllegalArgumentException("SZDomain.compareTo: null object.");
if(!(object instanceof SZDomain))
	throw new IllegalArgumentException("SZDomain.compareTo: '" +
		object.getClass().getName() + "' not instance of '" +
		getClass().getName() + "'.");
final SZDomain that = (SZDomain)object;
// Ordering ignores the TLD, so "example.com" and "example.org" both describe as "Example" and
// compare as equal.
return description().compareTo(that.description());
}

}
