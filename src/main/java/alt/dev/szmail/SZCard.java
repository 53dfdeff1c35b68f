/*
 * Stores a card document taken from a message part and links it to addresses it mentions.
 * cardWithPartAndParentInStore creates the card with its parent's creation date, fills it from the
 * part and saves it. associateCardsInEnvelope later picks the cards out of an envelope's
 * documents. For each card it decodes the part's text, finds mailto URIs and attaches the card to
 * each address already in the store; no new addresses are created.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;

public final class SZCard extends SZDocument {

	private static final String[] Keys = {
		"contentType",
		"fileName",		
		"parentDocument",
		"sentDate",
	};
	
	/**
	 * parentDocument may be null, in which case a null date is passed. The parent is set before
	 * initWithPart runs, and the card is saved before it is returned.
	 */
	static SZCard cardWithPartAndParentInStore(SZPart part, SZDocument parentDocument, SZStore store) {
		if (part == null) {
			throw new IllegalArgumentException("SZCard.cardWithPartAndParentInStore: null part.");
		}
		if (store == null) {
			throw new IllegalArgumentException("SZCard.cardWithPartAndParentInStore: null store.");
		}

		SZDate date = null;
		if (parentDocument != null) {
			date = parentDocument.creationDate();
		}
		SZCard object = (SZCard) SZObject.createInstanceOfClassInStore(SZCard.class, store, date);
		object.setParentDocument(parentDocument);
		object.initWithPart(part);
		object.saveChanges();
		SZLog.debug("saveChanges: " + object);
		return object;
	}

	static void associateCardsInEnvelope(SZEnvelope envelope) {
		if (envelope == null) {
			throw new IllegalArgumentException("SZCard.associateCardsInEnvelope: null envelope.");
		}

        Collection documents = envelope.documents();
        if (documents != null) {
			// Matches documents whose getClass equals SZCard.class. Because SZCard is final, this
			// selects exactly the cards.
			Collection cards = SZQualifier.filteredCollectionWithQualifier(documents, new SZQualifier.KeyValue("getClass", "equal", SZCard.class));
			if (cards != null) {
				Iterator iterator = cards.iterator();
				while (iterator.hasNext()) {
					SZCard card = (SZCard) iterator.next();
        			card.createAssociations();
				}
			}
        }
	}

	private void createAssociations() {
		// Any failure is logged as a warning rather than thrown, so associateCardsInEnvelope goes
		// on to the next card.
		try {		
        	SZPart part = SZPart.retrievePartForDocument(this);
        	if (part != null) {
          		SZTextDecoder decoder = SZTextDecoder.streamDecoder();
          		String text = decoder.decodePart(part.part(), 0);
				if (text != null) {
            		SZStore store = store();
            		SZDate date = creationDate();
        			text = SZString.replaceStringWithString(text, ";", "; ");
        			text = SZString.replaceStringWithString(text, ":", ": ");
					Collection uris = SZURI.urisInText(text, store, date);
					if (uris != null) {
 						Collection addresses = SZQualifier.filteredCollectionWithQualifier(uris, new SZQualifier.KeyValue("uri.scheme", "equal", "mailto"));
						if (addresses != null) {
			                Iterator iterator = addresses.iterator();
			                while (iterator.hasNext()) {
			                	SZURI uri = (SZURI) iterator.next();
			            	    String addressText = SZURI.stringForUri(uri.uri());
								// Each address has its own catch, so an unparsable mailto target,
								// where the InternetAddress constructor throws AddressException,
								// is logged and the loop continues.
								try {
				            	    SZAddress address = SZAddress.existingAddressWithAddressInStore(new InternetAddress(addressText), store);
				            	    // Only addresses already stored are linked; unknown targets
				            	    // are skipped. If several cards name the same address, the
				            	    // last one processed is kept.
				            	    if (address != null) {
										address.setCard(this);
										address.saveChanges();
				            	    }
				            	} catch (Exception exception) {
				        			SZLog.warning(exception);
				        			SZLog.warning(addressText);
								}
			                }
						}
					}
				}
			}
		} catch (Exception exception) {
			SZLog.warning(exception);
		}
	}
}
