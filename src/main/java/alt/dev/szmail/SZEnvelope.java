/*
 * Wraps one stored mail message as a persistent envelope whose fields are read and written by key
 * through valueForKey and takeValueForKey. envelopeWithMailInStore reuses the envelope that has
 * the mail's message ID, or else creates one with an ID taken from the mail's uuid. It then runs
 * initWithMail, which copies header data, builds addresses, reply, list, URIs, tag values and
 * documents, computes priority and text statistics, and saves. envelopesWithValueInStore searches
 * several text keys, merges the hits into a counted set, and ranks them with RankingComparator. A
 * TimelineHandler answers year, month and day queries from the identity's mail store.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZWWW;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;
import alt.dev.sztext.SZText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Natural ordering, through compareTo, groups envelopes by reply subject and then by sent date;
 * other SZDocument arguments fall back to the superclass ordering.
 */
final public class SZEnvelope extends SZDocument implements SZWWW, Comparable {

	// Constants
	
	private static final int FetchLimit = SZConfiguration.get(SZEnvelope.class).get("fetch.limit",20);
    /**
     * Read once from the class configuration and false by default; when true, initWithMail also
     * calls SZLink.linkEnvelope, and any failure there is only logged.
     */
    private static final boolean HasLinks = SZConfiguration.get(SZEnvelope.class).get("links",false);

	/**
	 * Key for the underlying SZMail; most derived accessors, including textContent and every error
	 * log of the mail file, go through mail(), so it must be set before anything else.
	 */
	private static final String MailKey = "mail";
	
	/**
	 * Unlike most keys here, this key and the domain, tld and list keys have package visibility,
	 * so other classes in the package can use them.
	 */
	final static String SenderKey = "sender";
	private static final String RecipientsKey = "recipients";
	private static final String CopyRecipientsKey = "copyRecipients";
	private static final String ReplyAddressKey = "replyAddress";
	
	private static final String MessageIDKey = "messageID";
	private static final String ReceivedDateKey = "receivedDate";
	private static final String PriorityKey = "priority";
	
	private static final String SubjectKey = "subject";
	private static final String TextContentKey = "textContent";
	private static final String FirstSentenceKey = "firstSentence";
	private static final String WordCountKey = "wordCount";
	private static final String ReadabilityKey = "readability";
	
	private static final String HeaderKey = "header";
	private static final String DocumentsKey = "documents";
	private static final String ReplyKey = "reply";
	
	final static String DomainKey = "domain";
	final static String TLDKey = "tld";
	final static String ListKey = "list";
	
	private static final String UrisKey = "uris";
	private static final String TagValuesKey = "tagValues";

	private static final String ReadKey = "read";
	private static final String DiscardedKey = "discarded";
	private static final String FlaggedKey = "flagged";
	private static final String ForwardedKey = "forwarded";
	private static final String RedirectedKey = "redirected";
	private static final String RepliedKey = "replied";
	
	private static final String FromKey = "from";
	private static final String ToKey = "to";
	private static final String AttachmentKey = "attachment";
    private static final String YearKey = "year";
    private static final String MonthKey = "month";
   	private static final String DayKey = "day";
    private static final String TagKey = "tag";   	
   	private static final String TagIDsKey = "tagIDs";   	
	private static final String TagValueKey = "tagvalue";
	private static final String TagValueIDsKey = "tagValueIDs";   	
	
	/**
	 * The message ID is the one key listed as unique; envelopeWithMessageIDInStore uses it for the
	 * "equal" lookup that stops a mail from being stored twice.
	 */
	private static final String[] UniqueKeys = { MessageIDKey };
	
	/**
	 * Mixes stored keys with names of accessors further down that build flattened text on demand,
	 * such as from, to, attachment, year and the four tag keys.
	 */
	private static final String[] Keys = { MessageIDKey,
		SenderKey, DomainKey, TLDKey,
		ReceivedDateKey,
		SubjectKey, FirstSentenceKey, TextContentKey,
		ListKey, HeaderKey,
		FromKey,ToKey,AttachmentKey,
        YearKey,MonthKey,DayKey,
        TagKey,TagIDsKey,TagValueKey,TagValueIDsKey };
	
	/**
	 * Each key here gets its own "contains" fetch in envelopesWithValueInStore, so a value found
	 * under several of these keys raises that envelope's count once per key.
	 */
	private static final String[] QueryKeys = { SubjectKey,
		FirstSentenceKey, TextContentKey, FromKey,ToKey,AttachmentKey };
	
	// Timeline
	
	public static boolean hasTimeline() { return( true ); }
	/**
	 * Always returns the single shared TimelineHandler instance, which holds no per-call state.
	 */
	public static SZTimeline.Handler timelineHandler() { 
		return( TimelineHandler.defaultHandler() ); }
		
	// Cache
	
	public static boolean shouldCache() { return( true ); }
	
	// Class Methods
	
	public static SZEnvelope envelopeWithMessageIDInStore(String messageID,SZStore store) {
		SZEnvelope e = null;
		if ( messageID != null ) {
		    if ( store != null ) {
		    	// Exact match on the message ID; the result is null when no envelope has it, and
		    	// the result of objectWithSpecification is returned as it is.
		    	SZQualifier.KeyValue kv = new SZQualifier.KeyValue(MessageIDKey,"equal",messageID);
			    SZSpecification spec = new SZSpecification(SZEnvelope.class,kv);
			    e = (SZEnvelope) store.objectWithSpecification(spec);
		    } else {
		    	throw( new IllegalArgumentException("SZEnvelope.envelopeWithMessageID: null store.") );
		    }

		} else {
			throw( new IllegalArgumentException("SZEnvelope.envelopeWithMessageID: null messageID.") );
		}
		return( e );
	}
	
	/**
	 * Builds the envelope ID from the mail's uuid, so the same mail always maps to the same
	 * envelope ID; a null mail or a null uuid throws instead of returning null.
	 */
	private static SZID idForMail(SZMail m) {
		SZID id = null;
		if ( m != null ) {
			byte[] uuid = m.uuid();
			if ( uuid != null ) {
				id = SZID.idWithUUIDOfClass(uuid,SZEnvelope.class);
			} else {
				throw( new IllegalStateException("SZEnvelope.idForMail: null uuid.") );
			}
		} else {
			throw( new IllegalArgumentException("SZEnvelope.idForMail: null mail.") );
		}
		return( id );
	}
	
	/**
	 * Get-or-create: returns the envelope already stored for the mail's message ID, otherwise
	 * creates, fills and saves a new one. A null message ID makes the lookup throw
	 * IllegalArgumentException.
	 */
	public static SZEnvelope envelopeWithMailInStore(SZMail mail,SZStore store,SZDocument parent) {
		SZEnvelope env = null;
		if ( mail != null ) {
			if ( store != null ) {   
			    // When an envelope exists it is returned as found, so the parent argument is
			    // ignored and initWithMail does not run again.
			    env = SZEnvelope.envelopeWithMessageIDInStore(mail.messageID(),store);
			    if ( env == null ) {
			    	SZID id = SZEnvelope.idForMail(mail);
			    	// The new instance gets the uuid-derived ID from idForMail, so a second mail
			    	// with the same uuid would map to the same ID.
			    	env = (SZEnvelope) SZDescription.descriptionForClass(SZEnvelope.class).createInstanceInStore(store,id);
		            // The parent is set before initWithMail so that code run during init can see
		            // it. Checked MessagingException and IOException, and anything else thrown,
		            // are rethrown as a RuntimeException, and then saveChanges is skipped.
		            try { 
			        	env.setParentDocument(parent); 
		                env.initWithMail(mail); 
		            } catch ( Exception anException ) {
		            	throw( new RuntimeException("SZEnvelope.envelopeWithMailInStore: "+anException) );
		            }
		            // Saving happens only on the creation path, after every field and derived
		            // value has been set.
		            env.saveChanges();     	
			    }
		    } else {
		    	throw( new IllegalArgumentException("SZEnvelope.envelopeWithMailInStore: null store.") );
		    }
		} else {
			throw( new IllegalArgumentException("SZEnvelope.envelopeWithMailInStore: null mail.") );
		}
		return( env );
	}
	
	/**
	 * With a filter, returns filter AND q with the filter first; without one, q is used alone.
	 */
	private static SZQualifier qualifierWithFilter(SZQualifier q,SZQualifier filter) {
		if ( filter != null ) {
			SZQualifier[] qs = { filter, q };
			return( new SZQualifier.And(qs) );
		} else {
			return( q );
		}
	} 
	
	/**
	 * Returns null, not an empty list, when nothing matches, because envelopes stays null unless
	 * superSet has entries. Each query key is fetched separately and capped at FetchLimit, which
	 * is the "fetch.limit" setting with a default of 20.
	 */
	public static Collection envelopesWithValueInStore(String value,SZQualifier filter,SZStore store) {
		List envelopes = null;
		if ( value != null ) {
			if ( store != null ) {
				SZCountedSet superSet = new SZCountedSet();
				Map weightedSets = new HashMap();
				int count = SZEnvelope.QueryKeys.length;
				int hitCount = 0;
				SZLog.debug("start");
				for ( int i = 0; i < count; i++ ) {
					String key = SZEnvelope.QueryKeys[i];
					SZQualifier q = new SZQualifier.KeyValue(key,"contains",value);
					SZQualifier qualifier = qualifierWithFilter(q,filter);
					SZSpecification spec = new SZSpecification(SZEnvelope.class,qualifier);
					spec.setFetchLimit(SZEnvelope.FetchLimit);
					List set = store.objectsWithSpecification(spec);
					if ( set != null ) {
						// hitCount keeps the largest lastFetchCount of any single key's fetch, not
						// their sum. For example, counts of 12 for subject and 30 for textContent
						// give 30.
						if ( spec.lastFetchCount() > hitCount ) { hitCount = spec.lastFetchCount(); }
						// The counted set grows once per key that returned the envelope. An
						// envelope matching subject and from is counted 2, and weightedSets keeps
						// each key's list in fetch order for RankingComparator.
						superSet.addAll(set);
						weightedSets.put(key,set);
					}
				}
				if ( superSet.isEmpty() == false ) {
					// count read and flagged envelopes once more
					SZQualifier q = new SZQualifier.KeyValue(SZEnvelope.ReadKey,"notEqual",null);
					Collection marked = SZQualifier.filteredCollectionWithQualifier(superSet,q);
					if ( marked != null ) { superSet.addAll(marked); }
					q = new SZQualifier.KeyValue(SZEnvelope.FlaggedKey,"notEqual",null);
					marked = SZQualifier.filteredCollectionWithQualifier(superSet,q);
					if ( marked != null ) { superSet.addAll(marked); }
					// rankedList is ordered by the counted set. The ranking comparator then takes
					// an envelope's position in that list as its first sort key.
					List rankedList = new ArrayList(superSet);
					Collections.sort(rankedList,superSet);
					// Because each distinct element has its own position in rankedList, the
					// comparator's later keys (best per-key position, then priority) only decide
					// between elements that indexOf finds at the same position.
					SZEnvelope.RankingComparator comparator = new SZEnvelope.RankingComparator(rankedList,weightedSets);
					envelopes = new ArrayList(rankedList);
					Collections.sort(envelopes,comparator);
					
					// remove discarded
					q = new SZQualifier.KeyValue(SZEnvelope.DiscardedKey,"equal",null);
					envelopes = (List) SZQualifier.filteredCollectionWithQualifier(envelopes,q);
					// ResultSet copies the filtered list and carries hitCount alongside it; if the
					// filter returns null, the method returns null.
					if ( envelopes != null ) { envelopes = new SZEnvelope.ResultSet(envelopes,hitCount); }

					SZLog.debug("end");
				}
			} else {
				throw( new IllegalArgumentException("SZEnvelope.envelopesWithValueInStore: null store.") );
			}
		} else {
			throw( new IllegalArgumentException("SZEnvelope.envelopesWithValueInStore: null value.") );
		}
		return( envelopes );
	}
		
	/**
	 * Package-visible lookup with no fetch limit, run against the tag value's own store; a null
	 * tag value throws.
	 */
	static Collection envelopesWithTagValue(SZTagValue value) {
		if ( value != null ) {
			// tagValueIDs() is a space-separated list of uuid strings, so a "like" match on "*" uuid "*"
			// finds envelopes carrying that tag value among others.
			SZQualifier q = new SZQualifier.KeyValue(TagValueIDsKey,"like","*"+value.id().uuidString()+"*");
			SZSpecification spec = new SZSpecification(SZEnvelope.class,q);
			return( value.store().objectsWithSpecification(spec) );
		} else {
			throw( new IllegalArgumentException("SZEnvelope.envelopesWithTagValue: null tag value") );
		}
	}
	
	// Constructor / Destructor

    private void initWithMail(SZMail m) throws MessagingException, IOException {
    	// The order matters: setMail comes first because textContent and every error log read
    	// this.mail(), and the fields copied before setFirstSentence are in place when the reply,
    	// list, URI and tag value builders receive this.
    	setMail(m);
		setMessageID(m.messageID());
		
		setContentType(m.contentType());
		setDescription(m.description());
		
		setReceivedDate(m.receivedDate());
		setSentDate(m.sentDate());
		setSize(m.size());
	
		setSubject(m.subject());
		
		setSender(m.sender());
		setRecipients(m.recipients());
		setCopyRecipients(m.copyRecipients());
		setReplyAddress(m.replyAddress());
		
		// The first-sentence value is computed from the full text content that the mail supplies.
		setFirstSentence(this.textContent());
		setReply(this);
		setList(this);
		setUris(this);
		setTagValues(this);
		
		// links
		if ( SZEnvelope.HasLinks ) {
			try {
				// Link failures are logged and do not stop the rest of initialisation.
				SZLink.linkEnvelope(this);
			} catch ( Exception anException ) {
				SZLog.warning(anException);
			}
		}
		// documents
    	setDocuments(m.message());
		// Runs after setDocuments, so card association sees the decoded documents already stored
		// under DocumentsKey.
		SZCard.associateCardsInEnvelope(this);
		
		// mail computations
		computePriority();
		// wordCount and readability are called only for their side effect of caching the values;
		// computePriority just before them needs recipients, copy recipients and the sent date
		// already set.
		wordCount();
		readability();
    }
    
    /**
     * Deletes the underlying mail first, if there is one, and then the envelope itself.
     */
    public void delete() {
    	SZMail m = this.mail();
    	if ( m != null ) { m.delete(); }
    	super.delete();
    }
    
	// Attributes
	
	public SZMail mail() { return( (SZMail) this.valueForKey(MailKey) ); }
	private void setMail(SZMail m) { this.takeValueForKey(m,MailKey); }
	
	public SZAddress sender() { return( (SZAddress) this.valueForKey(SenderKey) ); }
	/**
	 * No null check on addr, unlike setReplyAddress; any failure is logged with the mail file and
	 * leaves the sender unset.
	 */
	private void setSender(Address addr) {
		try {
			// accessed before the sender address is created
			this.store();
			this.creationDate();
			// Sender and reply addresses are resolved against the envelope, while recipients use
			// addressWithAddressInStore.
			SZAddress sender = SZAddress.addressWithAddressInEnvelope(addr,this);
			this.takeValueForKey(sender,SenderKey);
		} catch ( Throwable aThrowable ) {
			SZLog.warning(aThrowable);
			SZLog.warning(this.mail().file());
		}
	}
	
	public Collection recipients() { return( (Collection) this.valueForKey(RecipientsKey) ); }
	/**
	 * A null or empty array, or a null key, leaves the stored value as it was. Otherwise every
	 * address is resolved in the envelope's store into a HashSet, so entries that are equal by
	 * equals collapse into one.
	 */
	private void setAddressesForKey(Address[] array,String key) {
		if ( array != null ) {
			if ( array.length > 0 ) {
				if ( key != null ) {
					SZStore store = this.store();
					Collection coll = new HashSet();
					for ( int i = 0; i < array.length; i++ ) {
						coll.add(SZAddress.addressWithAddressInStore(array[i],store));
					}
					this.takeValueForKey(coll,key);
				}
			}
		}
	}
	/**
	 * A failure while resolving recipients is logged with the mail file and leaves RecipientsKey
	 * unset.
	 */
	private void setRecipients(Address[] array) {
		if ( array != null ) {
		    try {
			    this.setAddressesForKey(array,RecipientsKey);
		    } catch ( Throwable aThrowable ) {
		    	SZLog.warning(aThrowable);
		    	SZLog.warning(this.mail().file());
		    }
		}
	}
	
	public Collection copyRecipients() { return( (Collection) this.valueForKey(CopyRecipientsKey) ); }
	/**
	 * Same handling as setRecipients, but stored under CopyRecipientsKey.
	 */
	private void setCopyRecipients(Address[] array) {
		if ( array != null ) {
		    try {
			    this.setAddressesForKey(array,CopyRecipientsKey);
		    } catch ( Throwable aThrowable ) {
		    	SZLog.warning(aThrowable);
		    	SZLog.warning(this.mail().file());
		    }
		}
	}
	
	public SZAddress replyAddress() { return( (SZAddress) this.valueForKey(ReplyAddressKey) ); }
	/**
	 * A null address is skipped; a failure is logged and leaves the reply address unset.
	 */
	private void setReplyAddress(Address addr) {
		if ( addr != null ) {
		    try {
			    SZAddress replyAddr = SZAddress.addressWithAddressInEnvelope(addr,this);
				this.takeValueForKey(replyAddr,ReplyAddressKey);
		    } catch ( Throwable aThrowable ) {
		    	SZLog.warning(aThrowable);
		    	SZLog.warning(this.mail().file());
		    }
		}
	}
	
	public String messageID() { return( (String) this.valueForKey(MessageIDKey) ); }
	private void setMessageID(String s) { this.takeValueForKey(s,MessageIDKey); }
	
	public SZDate receivedDate() { return( (SZDate) this.valueForKey(ReceivedDateKey) ); }
	private void setReceivedDate(SZDate d) { this.takeValueForKey(d,ReceivedDateKey); }
	/**
	 * Derived on each call; returns null and logs the mail file if SZTimeZone cannot build a zone.
	 */
	public SZTimeZone timeZone() {
		SZTimeZone tz = null;
		try {
			tz = SZTimeZone.timeZoneWithEnvelope(this);
		} catch ( Throwable aThrowable ) {
			SZLog.warning(aThrowable);
			SZLog.warning(this.mail().file());
		}
		return( tz );
	}

	public Float priority() { return( (Float) this.valueForKey(PriorityKey) ); }
	/**
	 * Priority is the negated sent time in milliseconds, scaled up when the account's address is a
	 * recipient. With a sent time of 1000 and four To recipients that include the account, the
	 * factor is 1 + 1/4 = 1.25, giving -1250. If the account is only among two Cc recipients, the
	 * weight is 0.5 and the factor 1 + 0.5/2 = 1.25. Under ascending Float order, newer mail sent
	 * more directly to the account sorts first.
	 */
	private void computePriority() {
		long negatedSentTime = 0 - this.sentDate().internalDate().getTime();
		Float priority = new Float(negatedSentTime);
		try {
			// account() throws IllegalStateException when the mail, the account ID or the identity
			// is missing; the catch below logs it and keeps the unscaled negated time.
			SZAddress accountAddress = this.account().address();	// throws
			if ( accountAddress != null ) {
				Collection recipients = this.recipients(), addresses = null;
				float weight = 1;
				if ( recipients != null ) {
					// addresses is kept only if it contains the account's address; otherwise it is
					// set to null, which moves the check on to the copy recipients with the weight
					// halved.
					addresses = (Collection) SZKeyValue.valueForKey(recipients,"address");
					if ( addresses != null && addresses.contains(accountAddress.address()) == false ) {
						addresses = null;
					}
				}
				if ( addresses == null ) {
					weight = 0.5f;
					recipients = this.copyRecipients();
					if ( recipients != null ) {
						addresses = (Collection) SZKeyValue.valueForKey(recipients,"address");
						if ( addresses != null && addresses.contains(accountAddress.address()) == false ) {
							addresses = null;
						}
					}
				}
				if ( addresses != null ) {
					// An empty address collection keeps the base priority and so avoids a division
					// by zero size.
					if ( addresses.isEmpty() == false ) {
	    				float recipientFactor = (1.0f+(weight/addresses.size()));
	    				priority = new Float(((float)negatedSentTime)*recipientFactor);
	    				SZLog.debug(priority);
					}
				}
			}
		} catch ( Exception anException ) {
			SZLog.warning(anException);
		}
		// Stored on every path, including after a caught exception, so priority() is non-null once
		// initWithMail has run.
		this.takeValueForKey(priority,PriorityKey);
	}

    public String fileName() { return( this.subject() ); }
	/**
	 * A null or blank stored subject reads as "(no subject)". The stored value is not changed, and
	 * fileName and toString return the same replacement.
	 */
	public String subject() {
		String s = (String) this.valueForKey(SubjectKey);
		if ( s == null || s.trim().length() == 0 ) { s = "(no subject)"; }
		return( s );
	}
	private void setSubject(String s) { this.takeValueForKey(s,SubjectKey); }
	
	/**
	 * Not stored: it is read from the mail on each call and fails if the mail is unset.
	 */
	public String textContent() { return( this.mail().textContent() ); }
	
	public String firstSentence() { return( (String) this.valueForKey(FirstSentenceKey) ); }
	private void setFirstSentence(String theString) {
		if ( theString != null ) {
			// The text is cut by trimTextToLength with a limit of 80, then passed to
			// trimNonLetterOrDigit; null text leaves the key unset.
			String sentence = SZString.trimNonLetterOrDigit(SZText.trimTextToLength(theString,80));
		    this.takeValueForKey(sentence,FirstSentenceKey);
		}
	}
	
	/**
	 * Lazily computed and cached under WordCountKey. Returns -1 when there is no text content, and
	 * in that case nothing is cached, so the next call tries again.
	 */
	public int wordCount() { 
		Number count = (Number) this.valueForKey(WordCountKey);
		if ( count == null ) {
			String textContent = this.textContent();
			if ( textContent != null ) {
				count = new Integer(SZText.simpleWordCountInText(textContent));
				this.takeValueForKey(count,WordCountKey);
			}
		}
		return( count != null ? count.intValue() : -1 );
	}
	/**
	 * Same lazy caching as wordCount, with -1 as the result when no text is available.
	 */
	public double readability() {
		Number r = (Number) this.valueForKey(ReadabilityKey);
		if ( r == null ) {
			String textContent = this.textContent();
			if ( textContent != null ) {
				r = new Double(SZText.readability(textContent));
				this.takeValueForKey(r,ReadabilityKey);
			}
		}
		return( r != null ? r.doubleValue() : -1 );
	}

	public Collection documents() { return( (Collection) this.valueForKey(DocumentsKey) ); }
	/**
	 * Although it declares checked exceptions, every Throwable from decoding is caught and logged,
	 * and DocumentsKey is then left unset.
	 */
	private void setDocuments(Part p) throws MessagingException, IOException {
	    try {
	    	this.takeValueForKey(SZDocumentDecoder.decode(p,this),DocumentsKey);
	    } catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
	    }
	}
	
	
	public SZReply reply() { return( (SZReply) this.valueForKey(ReplyKey) ); }
	/**
	 * The SZReply result is stored even when it is null; only a thrown failure leaves the key
	 * untouched.
	 */
	private void setReply(SZEnvelope envelope) {
	    try {
		    SZReply r = SZReply.replyForEnvelope(envelope);
		    this.takeValueForKey(r,ReplyKey);
	    } catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
	    }
	}
	
	public SZList list() { return( (SZList) this.valueForKey(ListKey) ); }
	/**
	 * Only a non-null list is stored, so mail that is not from a list keeps ListKey empty.
	 */
	private void setList(SZEnvelope envelope) {
	    try {
	    	SZList list = SZList.listWithEnvelope(envelope);
	    	if ( list != null ) {
			    this.takeValueForKey(list,ListKey);
	    	}
	    } catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
	    }
	}
	
	/**
	 * Not stored: derived from the sender on each call, and null when there is no sender.
	 */
	public SZDomain domain() {
		SZDomain d = null;
		SZAddress sender = this.sender();
		if ( sender != null ) { d = sender.domain(); }
		return( d );
	}
	
	public SZTLD tld() {
		SZTLD tld = null;
		SZDomain d = this.domain();
		if ( d != null ) { tld = d.tld(); }
		return( tld );
	}
	
	public Collection uris() { return( (Collection) this.valueForKey(UrisKey) ); }
	void setUris(Collection uris) { this.takeValueForKey(uris,UrisKey); }
	/**
	 * initWithMail passes this, so overload resolution picks this private variant over the
	 * package-visible Collection setter. Only a non-null result is stored.
	 */
	private void setUris(SZEnvelope envelope) {
	    try {
	    	Collection uris = SZURI.urisWithEnvelope(envelope);
			if ( uris != null ) {
				this.takeValueForKey(uris,UrisKey);
			}
	    } catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
	    }
	}
	
	public Collection tagValues() { return( (Collection) this.valueForKey(TagValuesKey) ); }
	private void setTagValues(Collection values) { this.takeValueForKey(values,TagValuesKey); }
	/**
	 * Same pattern as setUris: the SZEnvelope overload builds the values, while the Collection
	 * overload above stores them directly.
	 */
	private void setTagValues(SZEnvelope envelope) {
	    try {
	    	Collection values = SZTagValue.valuesWithEnvelope(envelope);
			if ( values != null ) {
				this.takeValueForKey(values,TagValuesKey);
			}
	    } catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
	    }
	}

	/**
	 * Computed per call from the envelope; returns null after logging if SZIPAddress fails.
	 */
	public Collection addresses() {
		Collection addresses = null;
		try {
			addresses = SZIPAddress.addressesWithEnvelope(this);
		} catch ( Throwable aThrowable ) {
	    	SZLog.warning(aThrowable);
	    	SZLog.warning(this.mail().file());
		}
		return( addresses );
	}
	
	// Methods
	
	public String toString() { return( this.subject() ); }
	public SZName senderName() {
		SZName sn = null;
		SZAddress s = this.sender();
		if ( s != null ) { sn = s.name(); }
		return( sn );
	}
	public String senderNameValue() {
		String sn = null;
		SZName name = this.senderName();
		if ( name != null ) { sn = name.value(); }
		return( sn );
	}
	
	/**
	 * Names pass through a HashSet to drop duplicates, so the returned list has no defined order;
	 * the result is null when there are no recipients.
	 */
	public Collection recipientNames() {
		Collection names = null;
		Collection rcpts = this.recipients();
		if ( rcpts != null ) {
			names = (Collection) SZKeyValue.valueForKey(rcpts,"name");
			names = new HashSet(names);
			names = new ArrayList(names);
		}
		return( names );
	}
	public Collection copyRecipientNames() {
		Collection names = null;
		Collection cc = this.copyRecipients();
		if ( cc != null ) {
			names = (Collection) SZKeyValue.valueForKey(cc,"name");
			names = new HashSet(names);
			names = new ArrayList(names);
		}
		return( names );
	}
	/**
	 * Returns the same kind of value as inputStream(), typed as Object, or null after logging a
	 * failure.
	 */
	public Object content() {
		Object c = null;
		try {
			c = this.mail().inputStream();
		} catch ( Exception anException ) {
			SZLog.warning(anException);
		}
		return( c );
	}
	public InputStream inputStream() {
		InputStream stream = null;
		try {
			stream = this.mail().inputStream();
		} catch ( Exception anException ) {
			SZLog.warning(anException);
		}
		return( stream );
	}
	public Collection alternatives() {
		Collection coll = null;
		try {
			coll = SZPart.alternatives(this.mail().message());
		} catch ( Exception anException ) {
			SZLog.warning(anException);
		}
		return( coll );
	}
	/**
	 * Merges To and Cc names without duplicates, and returns null rather than an empty list when
	 * neither list has names.
	 */
	public Collection allRecipientNames() {
		Collection all = new HashSet();
		Collection recipients = this.recipientNames();
		if ( recipients != null ) { all.addAll(recipients); }
		recipients = this.copyRecipientNames();
		if ( recipients != null ) { all.addAll(recipients); }
		if ( all.isEmpty() == false ) {
			all = new ArrayList(all);
		} else {
			all = null;
		}
		return( all );
	}
	
	
	/**
	 * The account is looked up in the identity's store, not the envelope's own store. If none
	 * exists there, an instance of the ID's entity class is created under that ID. Missing mail,
	 * account ID or identity throws IllegalStateException.
	 */
	public SZAccount account() {
		SZIdentity identity;
		SZAccount account = null;
		SZMail mail = this.mail();
		if ( mail != null ) {
			SZID accountID = mail.accountID();
			if ( accountID != null ) {
				identity = SZIdentity.identityWithStore(this.store());
				if ( identity != null ) {
					SZStore store = identity.store();
					account = (SZAccount) store.objectWithID(accountID);
					if ( account == null ) {
						account = (SZAccount) SZDescription.descriptionForClass(accountID.entity()).createInstanceInStore(store,accountID);
					}
				} else {
					throw( new IllegalStateException("SZEnvelope.account: null identity.") );
				}
			} else {
				throw( new IllegalStateException("SZEnvelope.account: null account id.") );
			}
		} else {
			throw( new IllegalStateException("SZEnvelope.account: null mail.") );
		}
		return( account );
	}
	
	public String replySubject() { return( SZReply.replySubject(this.subject()) ); }
	public SZLocation location() { return( SZLocation.locationWithEnvelope(this) ); }
	
	// Timeline Attributes
	
	public SZDate read() { return( (SZDate) this.valueForKey(ReadKey) ); }
	/**
	 * These timeline values are dates whose null state carries meaning: the search counts non-null
	 * read and flagged dates and drops envelopes with a non-null discarded date.
	 */
	public void setRead(SZDate read) { this.takeValueForKey(read,ReadKey); }
	
	public SZDate discarded() { return( (SZDate) this.valueForKey(DiscardedKey) ); }
	public void setDiscarded(SZDate date) { this.takeValueForKey(date,DiscardedKey); }
	
	public SZDate flagged() { return( (SZDate) this.valueForKey(FlaggedKey) ); }
	public void setFlagged(SZDate date) { this.takeValueForKey(date,FlaggedKey); }
	
	public SZEnvelope forwarded() { return( (SZEnvelope) this.valueForKey(ForwardedKey) ); }
	public void setForwarded(SZEnvelope e) { this.takeValueForKey(e,ForwardedKey); }
	public SZEnvelope redirected() { return( (SZEnvelope) this.valueForKey(RedirectedKey) ); }
	public void setRedirected(SZEnvelope e) { this.takeValueForKey(e,RedirectedKey); }
	public SZEnvelope replied() { return( (SZEnvelope) this.valueForKey(RepliedKey) ); }
	public void setReplied(SZEnvelope e) { this.takeValueForKey(e,RepliedKey); }
	
	// Searching -- email, name, subject and first sentence, content
	
	private String descriptionWithAddress(SZAddress a) {
		// Joins the address description, the address and, when present, the domain description
		// with single spaces; a null address gives null.
		String value = null;
		if ( a != null ) {
			SZDomain domain = a.domain();
			StringBuffer buffer = new StringBuffer();
			buffer.append(a.description());
			buffer.append(' ');
			buffer.append(a.address());
			if ( domain != null ) {
				buffer.append(' ');
				buffer.append(domain.description());
			}
			value = buffer.toString(); 
		}
		return( value );
	}
	
	/**
	 * Builds searchable "from" text from the sender description, then the authenticated sender
	 * followed by its pieces split on non-letter-or-digit characters, then the list name and
	 * address with their pieces. The split pieces let a search on a word inside an address match.
	 * Returns null when nothing was appended.
	 */
	public String from() {
		StringBuffer buffer = new StringBuffer();
		SZAddress senderAddress = this.sender();
		Address authenticatedSender = this.mail().authenticatedSender();
		SZList list = this.list();
		if ( senderAddress != null ) { buffer.append(this.descriptionWithAddress(senderAddress)); }
		if ( authenticatedSender != null ) {
			List parts = SZString.componentsSeparatedByNonLetterOrDigit(authenticatedSender.toString());
			buffer.append(' ');
			buffer.append(authenticatedSender);
			if ( parts != null ) { buffer.append(' '); buffer.append(SZString.componentsJoinedByString(parts," ")); }
		}
		if ( list != null ) {
			list = this.list();
			String listAddress = list.address();
			List parts = SZString.componentsSeparatedByNonLetterOrDigit(listAddress);
			buffer.append(' ');
			buffer.append(list.toString());
			buffer.append(' ');
			buffer.append(listAddress);
			if ( parts != null ) { buffer.append(' '); buffer.append(SZString.componentsJoinedByString(parts," ")); }
		}
		String value = null;
		if ( buffer.length() > 0 ) { value = buffer.toString(); }
		return( value );
	}
	
	/**
	 * Covers To and then Cc recipients, each followed by a space; returns null when there are no
	 * recipients of either kind.
	 */
	public String to() {
		Collection addresses = new ArrayList();
		if ( this.recipients() != null ) { addresses.addAll(this.recipients()); }
		if ( this.copyRecipients() != null ) { addresses.addAll(this.copyRecipients()); }
		String value = null;
		if ( addresses != null ) {
			StringBuffer buffer = new StringBuffer();
			Iterator i = addresses.iterator();
			while( i.hasNext() ) {
				SZAddress a = (SZAddress) i.next();
				buffer.append(this.descriptionWithAddress(a));
				buffer.append(' ');
			}
			if ( buffer.length() > 0 ) {
				value = buffer.toString();
			}
		}
		return( value );
	}
	
	/**
	 * Only documents whose class is exactly SZDocument count, so instances of subclasses are
	 * skipped. Each file name is appended, followed by its pieces split on non-letter-or-digit
	 * characters.
	 */
	public String attachment() {
		Collection documents = this.documents();
		String value = null;
		if ( documents != null ) {
			StringBuffer buffer = new StringBuffer();
			Iterator i = documents.iterator();
			while( i.hasNext() ) {
				SZDocument document = (SZDocument) i.next();
				if (SZDocument.class.equals(document.getClass())) {
					String name = document.fileName();
					if (name != null) {
						List parts = SZString.componentsSeparatedByNonLetterOrDigit(name);
						buffer.append(name);
						buffer.append(' ');
						if (parts != null) { 
							buffer.append(SZString.componentsJoinedByString(parts," ")); 
							buffer.append(' ');
						}
					}
				}
			}
			if ( buffer.length() > 0 ) {
				value = buffer.toString();
			}
		}
		return( value );
	}

	/**
	 * Flattens every header into "name value " pairs. On a failure it logs and keeps what was
	 * collected so far, and it returns null only when nothing was collected.
	 */
	public String header() {
		StringBuffer buffer = new StringBuffer();
		try {
			Enumeration headers = this.mail().message().getAllHeaders();
			while( headers.hasMoreElements() ) {
				Header header = (Header) headers.nextElement();
				String name = header.getName();
				String value = header.getValue();
				buffer.append(name);
				buffer.append(' ');
				buffer.append(value);
				buffer.append(' ');
			}
		} catch ( Exception anException ) {
			SZLog.warning(anException);
		}
		String value = null;
		if ( buffer.length() > 0 ) {
			value = buffer.toString();
		}
		return( value );
	}
	
	// Timeline Attributes
	
    public String year() { return( String.valueOf(this.szyear()) ); }
    /**
     * Like year(), these return String.valueOf of the inherited date parts so that they can serve
     * as string keys.
     */
    public String month() { return( String.valueOf(this.szmonth()) ); }
    public String day() { return( String.valueOf(this.szday()) ); }
    
    /**
     * Labels of each value's tag, joined by spaces. Two values with the same tag repeat the label.
     * A non-null empty collection gives "" rather than null.
     */
    public String tag() {
    	String tag = null;
    	Collection tagValues = this.tagValues();
    	if ( tagValues != null ) {
    		StringBuffer text = new StringBuffer();
    		Iterator i = tagValues.iterator();
    		while( i.hasNext() ) {
    			SZTagValue tagValue = (SZTagValue) i.next();
    			text.append(tagValue.tag().label());
    			text.append(' ');
    		}
    		tag = text.toString().trim();
    	}
    	return( tag );
    }
    
    /**
     * Uses the uuid of each value's tag, whereas tagValueIDs uses the value's own uuid;
     * envelopesWithTagValue matches against the latter.
     */
    public String tagIDs() {
    	String tag = null;
    	Collection tagValues = this.tagValues();
    	if ( tagValues != null ) {
    		StringBuffer text = new StringBuffer();
    		Iterator i = tagValues.iterator();
    		while( i.hasNext() ) {
    			SZTagValue tagValue = (SZTagValue) i.next();
    			String uuid = tagValue.tag().id().uuidString();
    			text.append(uuid);
    			text.append(' ');
    		}
    		tag = text.toString().trim();
    	}
    	return( tag );
    }

    /**
     * Joins the value() of each tag value with spaces, with the same null and empty handling as
     * tag().
     */
    public String tagvalue() {
    	String tag = null;
    	Collection tagValues = this.tagValues();
    	if ( tagValues != null ) {
    		StringBuffer text = new StringBuffer();
    		Iterator i = tagValues.iterator();
    		while( i.hasNext() ) {
    			SZTagValue tagValue = (SZTagValue) i.next();
    			text.append(tagValue.value());
    			text.append(' ');
    		}
    		tag = text.toString().trim();
    	}
    	return( tag );
    }
    
    /**
     * Gives the space-separated uuid list that envelopesWithTagValue searches with a "like"
     * pattern, one entry per tag value.
     */
    public String tagValueIDs() {
    	String tag = null;
    	Collection tagValues = this.tagValues();
    	if ( tagValues != null ) {
    		StringBuffer text = new StringBuffer();
    		Iterator i = tagValues.iterator();
    		while( i.hasNext() ) {
    			SZTagValue tagValue = (SZTagValue) i.next();
    			text.append(tagValue.id().uuidString());
    			text.append(' ');
    		}
    		tag = text.toString().trim();
    	}
    	return( tag );
    }

    // Timeline Batching
    
    public Object who() { return( this.sender() ); }
	/**
	 * Together with who(), these give the timeline batching the sender, the subject and the sent
	 * date.
	 */
	public Object what() { return( this.subject() ); }
	public SZDate when() { return( this.sentDate() ); }
    
	// Comparison -- do grouping by reply, then sentDate
	public int compareTo(Object anObject) {
		// Envelopes whose reply subjects differ, ignoring case, are ordered by that subject; for
		// example "alpha" sorts before "Beta". Equal reply subjects, or a null one on this side,
		// fall through to sent-date order. Any other SZDocument uses the superclass comparison,
		// and anything else throws.
		int comp = 0;
		if ( anObject != null ) {
			if ( anObject instanceof SZEnvelope ) {
				String replySubject = this.replySubject();
				String aReplySubject = ((SZEnvelope) anObject).replySubject();
				if ( (replySubject != null && replySubject.equalsIgnoreCase(aReplySubject) == false) ) {
					comp = replySubject.compareToIgnoreCase(aReplySubject);
				} else {
					comp = this.sentDate().compareTo(((SZEnvelope) anObject).sentDate());
				}
			} else if ( anObject instanceof SZDocument ) {
				comp = super.compareTo(anObject);
			} else {
				throw( new IllegalArgumentException("SZEnvelope.compareTo: '"+anObject.getClass().getName()+"' not instance of '"+this.getClass().getName()+"'.") );
			}  
		} else {
			throw( new IllegalArgumentException("SZEnvelope.compareTo: null object.") );
		}
		return( comp );
	} 
    
    // Result Set
    
    public static final class ResultSet extends ArrayList {
    
    	/* state ivars */
    	
    	private int _hitCount = 0;
    	
    	/* constructors & factories */
    	
    	private ResultSet(Collection c,int hitCount) {
    		// hitCount is the largest lastFetchCount of any single key's fetch, so it can differ
    		// from size(), which counts only the capped, filtered and ranked envelopes.
    		super(c);
    		this.setHitCount(hitCount);
    	}
    	
    	/* accessors & mutators */
    	
    	public int hitCount() { return( _hitCount ); }
    	private void setHitCount(int count) { _hitCount = count; }
    } 
	
	// Timeline Implementation
	
    
    private static final class TimelineHandler implements SZTimeline.Handler {
    	
    	/* state ivars */
    	
    	private static final SZTimeline.Handler _defaultHandler = new SZEnvelope.TimelineHandler();
		
		/* constructors & factories */
		
		private static SZTimeline.Handler defaultHandler() { return( SZEnvelope.TimelineHandler._defaultHandler ); }
		
	    /* private methods */
	    
	    private SZMailStore mailStoreWithStore(SZStore aStore) {
	    	// Resolves the identity of the given store and returns its mail store. It throws
	    	// instead of returning null, so the three handler methods below never dereference
	    	// null.
	    	SZMailStore store = null;
	    	if ( aStore != null ) {
	    		SZIdentity identity = SZIdentity.identityWithStore(aStore);
	    		if ( identity != null ) {
	    			store = identity.mailStore();
	    			if ( store == null ) { 
	    				throw( new IllegalStateException("SZEnvelope.TimelineHandler.mailStoreWithStore: null mail store.") );
	    			}
	    		} else {
	    			throw( new IllegalStateException("SZEnvelope.TimelineHandler.mailStoreWithStore: null identity.") );
	    		}
	    	} else {
	    		throw( new IllegalArgumentException("SZEnvelope.TimelineHandler.mailStoreWithStore: null store.") );
	    	}
	    	return( store );
	    }
	    
	    /* implement SZTimeline.Handler */
	    
	    public Collection yearsInStore(SZStore aStore) { 
	    	// Each timeline query is passed straight to the mail store, and nothing is cached in
	    	// the handler.
	    	return ( this.mailStoreWithStore(aStore).years() );
	    }
		public Collection monthsWithYearInStore(SZDate d,SZStore aStore) { 
			return( this.mailStoreWithStore(aStore).monthsWithYear(d) ); 
		}
		public Collection daysWithMonthInStore(SZDate m,SZStore aStore) { 
			return( this.mailStoreWithStore(aStore).daysWithMonth(m) );
		}
	}
	
	/**
	 * Orders search hits by three keys in turn: the position in the list already sorted by the
	 * counted set, then the best position in any per-key fetch list, then ascending priority.
	 */
	private static final class RankingComparator implements Comparator {
		
		/* state ivars */
		
		private List _list = null;
		/**
		 * Maps each query key to the envelopes its fetch returned, in fetch order.
		 */
		private Map _map = null;
		
		/* constructors & factories */
		
		private RankingComparator(List list,Map map) {
			super();
			this.setList(list);
			this.setMap(map);
		}
		
		/* accessors & mutators */
		
		private List list() { return( _list ); }
		private void setList(List list) { _list = list; }
		private Map map() { return( _map ); }
		private void setMap(Map map) { _map = map; }
		
		/* private methods */
		
		private int listIndexForObject(Object anObject) {
			// indexOf gives -1 for an object that is not in the list, which sorts it ahead of
			// every listed object.
			int index = 0;
			if ( anObject != null ) {
				index = this.list().indexOf(anObject);
			} else {
				throw( new IllegalArgumentException("SZEnvelope.RankingComparator.mapIndexForObject: null object.") );
			}
			return( index );
		} 
		
		/**
		 * Returns the smallest position of the object in any per-key list, or Integer.MAX_VALUE
		 * when it is in none. For example, position 3 in the subject list and 0 in the textContent
		 * list give 0.
		 */
		private int mapIndexForObject(Object anObject) {
			int index = Integer.MAX_VALUE;
			if ( anObject != null ) {
				Map map = this.map();
				Iterator i = map.keySet().iterator();
				while( i.hasNext() ) {
					Object key = i.next();
					List values = (List) map.get(key);
					int aIndex = values.indexOf(anObject);
					if ( ( aIndex >= 0 ) && ( aIndex < index ) ) { index = aIndex; }
				}
			} else {
				throw( new IllegalArgumentException("SZEnvelope.RankingComparator.mapIndexForObject: null object.") );
			}
			return ( index );
		}

		/* implement Comparator */
		
		public int compare(Object aLHS,Object aRHS) {
			// Null on either side throws IllegalArgumentException instead of being ordered.
			if ( aLHS != null ) {
				if ( aRHS != null ) {
					int comp = 0;
					int listIndexLHS = this.listIndexForObject(aLHS);
					int listIndexRHS = this.listIndexForObject(aRHS);
					if ( listIndexLHS > listIndexRHS) {
						comp = 1;
					} else if ( listIndexLHS < listIndexRHS ) {
						comp = -1;
					} else {
						int mapIndexLHS = this.mapIndexForObject(aLHS);
						int mapIndexRHS = this.mapIndexForObject(aRHS);
						if ( mapIndexLHS > mapIndexRHS) {
							comp = 1;
						} else if ( mapIndexLHS < mapIndexRHS ) {
							comp = -1;
						} else {
							// The last tie-break is ascending Float order of priority, so the more
							// negative value, from newer and more directly addressed mail, comes
							// first.
							comp = ((SZEnvelope) aLHS).priority().compareTo(((SZEnvelope) aRHS).priority());
						}
					}
					return( comp );
				} else {
					throw( new IllegalArgumentException("SZEnvelope.RankingComparator.compare: null other object.") );
				}
			} else {
				throw( new IllegalArgumentException("SZEnvelope.RankingComparator.compare: null object.") );
			}
		}
	}
}
