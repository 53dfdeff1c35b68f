/*
 * Keeps a weighted, counted link from a sender address to each address it has mailed, stored in
 * the sender's store. linkEnvelope is the entry point. It passes the envelope's recipients with
 * weight 1.0, and then its copy recipients with weight 0.5, to linkSenderToRecipients. That method
 * splits the weight evenly and calls linkSenderToRecipient once per address. linkSenderToRecipient
 * finds the pair's link by identifier, or creates it, then adds the share to its weight, adds one
 * to its count and saves it. compareTo sorts links by weight, highest first.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZPersistent;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Iterator;

final public class SZLink extends SZObject implements Comparable {

    /**
     * The identifier value is the hex-encoded sender uuid followed by the hex-encoded recipient
     * uuid, and it is the only entry in UniqueKeys.
     */
    private static final String IdentifierKey = "identifier";
    static final String SenderKey = "sender";
    static final String RecipientKey = "recipient";
    private static final String WeightKey = "weight";
    private static final String CountKey = "count";

    /**
     * Total weight one envelope gives to all of its direct recipients together, not to each of
     * them.
     */
    static final float RecipientWeight = 1.0f;

    /**
     * Copy recipients share half the weight that direct recipients share.
     */
    static final float CopyRecipientWeight = 0.5f;

    private static final String[] UniqueKeys = {IdentifierKey};
    private static final String[] Keys = {SenderKey, RecipientKey};
    
    /**
     * The identifier depends on argument order, so A-to-B and B-to-A are separate links, each with
     * its own weight and count; a null argument throws instead of returning null.
     */
    private static String identifierForObjects(SZPersistent object, SZPersistent otherObject) {
        String result = null;
        
        if (object != null) {
            if (otherObject != null) {
                result = SZHexCoder.encode(object.id().uuid()) + SZHexCoder.encode(otherObject.id().uuid());
            } else {
                throw new IllegalArgumentException("SZLink.identifierForObjects: null other object.");
            }
        } else {
            throw new IllegalArgumentException("SZLink.identifierForObjects: null object.");
        }
        
        return result;
    }
    
    private static void linkSenderToRecipient(SZAddress sender, SZAddress recipient, float weight) {
        if (sender != null) {
            if (recipient != null) {
                String identifier = identifierForObjects(sender, recipient);
                SZStore store = sender.store();

                // Lookup and creation run under the store's lock, so two callers that both lock
                // this store cannot each miss the link and create a duplicate for the same pair.
                synchronized (store) {
                    // Try to find existing link.
                    SZQualifier.KeyValue qualifier =
                            new SZQualifier.KeyValue(
                            SZLink.IdentifierKey,
                            "equal",
                            identifier);
                    SZSpecification specification =
                            new SZSpecification(SZLink.class, qualifier);
                    SZLink link = (SZLink) store.objectWithSpecification(specification);

                    if (link == null) {
                        // No link, create...
                        SZDate creationDate = sender.creationDate();
                        link = (SZLink)
                                SZObject.createInstanceOfClassInStore(
                                SZLink.class,
                                store,
                                creationDate);

                        link.setIdentifier(identifier);
                        link.setSender(sender);
                        link.setRecipient(recipient);
                        // Starting at zero lets the increments below produce the first values, so
                        // a new link ends with its share as weight and a count of 1.
                        link.setWeight(new Float(0.0f));
                        link.setCount(new Integer(0));
                    }

                    // Increment weight and count....
                    link.incrementWeight(weight);
                    link.incrementCount();
                    
                    // Done.
                    // TBD: Is this necessary?
                    link.saveChanges();
                }
            } else {
                throw new IllegalArgumentException("SZLink.linkSenderToRecipient: null recipient.");
            }
        } else {
            throw new IllegalArgumentException("SZLink.linkSenderToRecipient: null sender.");
        }
    }
    
    /**
     * Links sender to each recipient, spreading the given weight evenly over the recipients.
     * Missing links are created; in any case link weight and count are incremented.
     */
    private static void linkSenderToRecipients(SZAddress sender, Collection recipients, float weight) {
        if (sender != null) {
            // An empty collection throws the same exception as a null one, so callers must pass at
            // least one address.
            if (recipients != null && !recipients.isEmpty()) {
                // Each address gets the same share; for example, 0.5 over 2 copy recipients gives
                // 0.25 to each link.
                float recipientWeight = weight / recipients.size(); // TBD: Does this metric make sense?
                Iterator recipientIterator = recipients.iterator();

            while (recipientIterator.hasNext()) {
                SZAddress recipient = (SZAddress) recipientIterator.next();
                // Each element must be an SZAddress or the cast fails, and a null element makes
                // linkSenderToRecipient throw.
                linkSenderToRecipient(sender, recipient, recipientWeight);
            }
            } else {
                throw new IllegalArgumentException("SZLink.linkSenderToRecipients: null recipients.");
            }
        } else {
            throw new IllegalArgumentException("SZLink.linkSenderToRecipients: null sender.");
        }
    }
    
    /**
     * An envelope with no sender is skipped without error. A null recipient list is skipped, but
     * an empty one throws in linkSenderToRecipients. An address listed as both recipient and copy
     * recipient updates one link twice: its weight grows by both shares and its count by 2.
     */
    static void linkEnvelope(SZEnvelope envelope) {
        if (envelope != null) {
            SZAddress sender = envelope.sender();
            
            if (sender != null) {
                // Process recipients first.
                Collection recipients = envelope.recipients();
                
                if (recipients != null) {
                    linkSenderToRecipients(sender, recipients, SZLink.RecipientWeight);
                }
                
                // Process copy recipients.
                Collection copyRecipients = envelope.copyRecipients();
                
                if (copyRecipients != null) {
                    linkSenderToRecipients(sender, copyRecipients, SZLink.CopyRecipientWeight);
                }
            }
        } else {
            throw new IllegalArgumentException("SZLink.linkEnvelope: null envelope.");
        }
    }
    
    private String identifier() {
        return (String) valueForKey(SZLink.IdentifierKey);
    }
    
    private void setIdentifier(String value) {
        takeValueForKey(value, SZLink.IdentifierKey);
    }
    
    private SZAddress sender() {
        return (SZAddress) valueForKey(SZLink.SenderKey);
    }
    
    private void setSender(SZAddress value) {
        takeValueForKey(value, SZLink.SenderKey);
    }
    
    private SZAddress recipient() {
        return (SZAddress) valueForKey(SZLink.RecipientKey);
    }
    
    private void setRecipient(SZAddress value) {
        takeValueForKey(value, SZLink.RecipientKey);
    }
    
    /**
     * An unset weight reads as 0 rather than null, so incrementWeight and compareTo can use the
     * result directly.
     */
    private Float weight() {
        Float result = (Float) valueForKey(SZLink.WeightKey);
        
        if (result == null) {
            result = new Float(0.0f);
        }
        
        return result;
    }
    
    private void setWeight(Float value) {
        takeValueForKey(value, SZLink.WeightKey);
    }
    
    /**
     * Read-modify-write on the stored value, with no locking of its own; linkSenderToRecipient
     * calls it inside the store lock.
     */
    private void incrementWeight(float weightIncrement) {
        Number weight = weight();
        float weightValue = 0.0f;
        
        if (weight != null) {
            weightValue = weight.floatValue();
        }
        
        setWeight(new Float(weightValue + weightIncrement));
    }
    
    private Integer count() {
        Integer result = (Integer) valueForKey(SZLink.CountKey);
        
        if (result == null) {
            result = new Integer(0);
        }
        
        return result;
    }
    
    private void setCount(Integer value) {
        takeValueForKey(value, SZLink.CountKey);
    }
    
    /**
     * Like incrementWeight, this adds exactly one to the stored count, and an unset count is
     * treated as 0.
     */
    private void incrementCount() {
        Number count = count();
        int countValue = 0;
        
        if (count != null) {
            countValue = count.intValue();
        }
        
        countValue++;
        setCount(new Integer(countValue));
    }
    
    /**
     * Compares according to weight decreasing (descending order).
     */
    public int compareTo(Object object) {
        int result = 0;

        if (object != null) {
            if (object instanceof SZLink) {
                // Negating Float's natural order puts heavier links first: if this weighs 0.75 and
                // the other 0.25, Float compares positive, the result is negative, and this link
                // sorts before the other.
                result -= weight().compareTo(((SZLink)object).weight());
            } else {
                throw new IllegalArgumentException("SZLink.compareTo: '" +
                object.getClass().getName() + "' not instance of '" +
                getClass().getName() + "'.");
            }
        } else {
            throw new IllegalArgumentException("SZLink.compareTo: null object.");
        }

        return result;
    }
}
