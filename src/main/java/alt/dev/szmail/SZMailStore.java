/*
 * Keeps one SZMailStore per name in a static registry and ties each store to a folder of mail
 * files on disk. Instances are created and registered in storeWithName. Java serialization writes
 * only the name, and readResolve swaps the read copy for the registered instance. The folder is
 * derived lazily from the name. years, monthsWithYear and daysWithMonth browse its year/month/day
 * subfolders, turn numeric folder names into SZDate values, and return null when nothing matches.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZClassLoader;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZSystem;

import java.io.Externalizable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class SZMailStore implements Externalizable {
    private static final long serialVersionUID = -5192474624884234182L;

    /**
     * Registry from name to store; it is read and written only inside storeWithName, under the
     * class lock.
     */
    private static final Map _stores = new HashMap();
    private String _name = null;
    /**
     * Transient because directory() rebuilds it from the name after deserialization.
     */
    private transient File _directory = null;

    private static Map stores() {
        return _stores;
    }

    /**
     * Find-or-create: a later call with an equal name returns the same instance rather than a new
     * one.
     */
    static SZMailStore storeWithName(String aName) {
        if (aName == null)
            throw new IllegalArgumentException("SZMailStore.storeWithName: null name.");
        SZMailStore result;
        // Locks the SZMailStore Class object.
        // Lookup and insert share this lock, so two threads cannot register two stores for one
        // name.
        synchronized (SZMailStore.class) {
            Map aStores = stores();
            result = (SZMailStore) aStores.get(aName);
            if (result == null) {
                result = new SZMailStore();
                result.setName(aName);
                aStores.put(aName, result);
            }
        }
        return result;
    }

    public String name() {
        return _name;
    }

    private void setName(String aName) {
        _name = aName;
    }

    /**
     * The folder name is the hex text of the name's bytes in the platform default charset, so any
     * name gives a single path element under "Mails". Missing folders are created on first use. If
     * SZSystem gives no system directory, nothing is cached and null is returned, so the next call
     * tries again.
     */
    File directory() {
        if (_directory == null) {
            File aSystemDirectory = SZSystem.systemDirectory();
            if (aSystemDirectory != null) {
                String aName = name();
                String aPath = "Mails" + File.separator + SZHexCoder.encode(aName.getBytes()) + File.separator;
                _directory = new File(aSystemDirectory, aPath);
                if (!_directory.exists())
                    _directory.mkdirs();
            }
        }
        return _directory;
    }

    public Iterator iterator() {
        return new SZFile.Iterator(directory(), SZMail.filter(), true);
    }

    /**
     * Walks every file (null filter) and deletes those SZMail.filter() rejects. It then tries to
     * delete each visited file's parent folder; File.delete removes a directory only when it is
     * empty, so folders still holding mail stay.
     */
    public void clean() {
        FilenameFilter aFilter = SZMail.filter();
        Iterator anIterator = new SZFile.Iterator(directory(), null, true);
        while (anIterator.hasNext()) {
            File aFile = (File) anIterator.next();
            File aDirectory = aFile.getParentFile();
            if (!aFilter.accept(aDirectory, aFile.getName()))
                aFile.delete();
            if (aDirectory.isDirectory())
                aDirectory.delete();
        }
    }

    /**
     * Rejects null before handing the message and this store to SZMail.mailWithMessageInStore.
     */
    private SZMail mailWithMessage(MimeMessage aMessage)
            throws MessagingException, IOException {
        if (aMessage == null)
            throw new IllegalArgumentException("SZMailStore.mailWithMessage: null message.");
        return SZMail.mailWithMessageInStore(aMessage, this);
    }

    /**
     * Subfolder filter used by the three browsing methods below.
     */
    private FilenameFilter filter() {
        return SZClassLoader.DirectoryFilter.defaultFilter();
    }

    /**
     * Only four-character numeric folder names count as years: "2004" gives dateWithYear(2004),
     * while "old" or "20045" are skipped. Null, not an empty collection, means no years were
     * found.
     */
    public Collection years() {
        Collection result = new ArrayList();
        String anArray[] = directory().list(filter());
        if (anArray != null && anArray.length > 0) {
            for (String each : anArray) {
                if (each.length() == 4 && SZNumber.isNumeric(each))
                    result.add(SZDate.dateWithYear(Integer.parseInt(each)));
            }
        }
        if (result.isEmpty())
            result = null;
        return result;
    }

    /**
     * Reads <folder>/<year>/ and keeps names of one or two digits as months, such as "3" or "12".
     * When the year folder lists nothing, or cannot be listed, it is deleted, which prunes year
     * folders emptied by clean(). Returns null when no month matched.
     */
    public Collection monthsWithYear(SZDate aDate) {
        if (aDate == null)
            throw new IllegalArgumentException("SZMailStore.monthsWithYear: null date.");
        Collection result = new ArrayList();
        int aYear = aDate.year();
        String aPath = String.valueOf(aYear);
        File aFile = new File(directory(), aPath);
        String anArray[] = aFile.list(filter());
        if (anArray != null && anArray.length > 0) {
            for (String each : anArray) {
                if (each.length() < 3 && SZNumber.isNumeric(each))
                    result.add(SZDate.dateWithYearAndMonth(aYear, Integer.parseInt(each)));
            }
        } else {
            aFile.delete();
        }
        if (result.isEmpty())
            result = null;
        return result;
    }

    /**
     * The month part of the path is the unpadded number from aDate.month(), so year 2004, month 3
     * reads 2004/3 and not 2004/03. Days follow the same one-or-two-digit rule, an empty month
     * folder is pruned the same way, and the result is again null when nothing matched.
     */
    public Collection daysWithMonth(SZDate aDate) {
        if (aDate == null)
            throw new IllegalArgumentException("SZMailStore.daysWithMonth: null date.");
        Collection result = new ArrayList();
        int aYear = aDate.year();
        int aMonth = aDate.month();
        String aPath = String.valueOf(aYear) + File.separator + String.valueOf(aMonth);
        File aFile = new File(directory(), aPath);
        String anArray[] = aFile.list(filter());
        if (anArray != null && anArray.length > 0) {
            for (String each : anArray) {
                if (each.length() < 3 && SZNumber.isNumeric(each))
                    result.add(SZDate.dateWithYearMonthAndDay(aYear, aMonth, Integer.parseInt(each)));
            }
        } else {
            aFile.delete();
        }
        if (result.isEmpty())
            result = null;
        return result;
    }

    /**
     * Only the name is written; the folder is recomputed from it on demand.
     */
    public void writeExternal(ObjectOutput aStream) throws IOException {
        aStream.writeObject(name());
    }

    public void readExternal(ObjectInput aStream) throws IOException, ClassNotFoundException {
        setName((String) aStream.readObject());
    }

    /**
     * Returns the registered store for the name just read, registering it if new, so callers get
     * the registry's instance instead of the freshly read copy.
     */
    private Object readResolve() throws ObjectStreamException {
        return storeWithName(name());
    }
}
