/*
 * Loads smiley definitions from .smiley properties files in Library/Smileys under the user's home
 * directory. The static block scans that folder once at class load and builds one SZSmiley per
 * file. It indexes the smileys that have at least one code, both by name and by each code. Each
 * instance reads its file lazily on first property access, then caches the Properties and the
 * derived alt name, description and code list. Lookups return null instead of an empty collection
 * when nothing was loaded.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*** SZSmiley.java - Smiley object
 **/

public final class SZSmiley {
    private static final String Extension = ".smiley";
    private static final String AltNameKey = "altName";
    private static final String DescriptionKey = "description";
    private static final String CodesKey = "codes";

    private static final FilenameFilter _filter = new SZFile.SuffixFilter(Extension);
    /**
     * _map maps each name to its SZSmiley; _codeMap maps each code to the smiley's name, not to
     * the object. If two files list the same code, the file processed last wins, and File.list
     * gives no fixed order.
     */
    private static final Map _map = new HashMap();
    private static final Map _codeMap = new HashMap();

    static {
        File directory = directory();
        if (directory != null) {
            // list returns null if the folder can't be read, which leaves both maps empty.
            String[] names = directory.list(filter());
            if (names != null) {
                int count = names.length;
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        String name = names[i];
                        // For example, "wink.smiley" becomes "wink".
                        name = SZString.removeSuffix(name, Extension);
                        SZSmiley smiley = new SZSmiley(name);
                        // Reading codes loads the file now; a smiley without codes is left out of
                        // both maps.
                        Collection codes = smiley.codes();
                        if (codes != null) {
                            Iterator iterator = codes.iterator();
                            while (iterator.hasNext()) {
                                String code = (String)iterator.next();
                                if (code.length() > 0)
                                    _codeMap.put(code, name);
                            }
                            _map.put(name, smiley);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolved on every call. Returns null when the home directory is unknown or
     * home/Library/Smileys does not exist.
     */
    private static File directory() {
        File answer = null;

        File home = SZSystem.homeDirectory();
        if (home != null) {
            String name = "Library" + File.separator + "Smileys" + File.separator;
            File test = new File(home, name);
            if (test.exists())
                answer = test;
        }
        return answer;
    }

    private static FilenameFilter filter() { return _filter; }


    /**
     * Returns the live key set, or null when no smiley was loaded.
     */
    public static Collection names() {
        Collection answer = null;

        if (!_map.isEmpty())
            answer = _map.keySet();
        return answer;
    }

    /**
     * Returns the internal map itself, or null when it is empty.
     */
    public static Map codeMap() {
        Map answer = null;

        if (!_codeMap.isEmpty())
            answer = _codeMap;
        return answer;
    }

    public static SZSmiley smileyWithName(String name) {
        SZSmiley answer = null;

        if (name != null) {
            answer = (SZSmiley)_map.get(name);
        } else
            throw new IllegalArgumentException("SZSmiley.smileyWithName: null name.");
        return answer;
    }


    private String _name = null;
    private transient Properties _properties = null;
    private transient String _altName = null;
    private transient String _description = null;
    /**
     * An empty list doubles as "not yet loaded", so for a smiley with no codes every call looks
     * the property up again.
     */
    private final transient Collection _codes = new ArrayList();

    private SZSmiley(String name) {
        super();
        this.setName(name);
    }

    public String name() { return _name; }
    private void setName(String name)
        {
            if (name != null)
                _name = name;
            else
                throw new IllegalArgumentException("SZSmiley.setName: null value.");
        }

    /**
     * With no smiley directory, new File(null, name) resolves the name against the working
     * directory. The result is null when no such file exists.
     */
    private File file() {
        File answer = null;

        File directory = directory();
        String name = this.name() + Extension;
        File test = new File(directory, name);
        if (!test.exists())
            test = null;
        answer = test;
        return answer;
    }

    /**
     * The Properties object is assigned before loading. A missing file or a read error is logged
     * and leaves it empty for good; there is no retry.
     */
    private Properties properties() {
        if (_properties == null) {
            File file = this.file();
            _properties = new Properties();
            if (file != null)
                try (FileInputStream fileStream = new FileInputStream(file);
                     BufferedInputStream bufferedStream = new BufferedInputStream(fileStream)) {
                    _properties.load(bufferedStream);
                } catch (Exception exception) { SZLog.warning(exception); }
        }
        return _properties;
    }

    /**
     * Falls back to the name when the file has no altName entry.
     */
    public String altName() {
        if (_altName == null) {
            _altName = this.properties().getProperty(AltNameKey);
            if (_altName == null)
                _altName = this.name();
        }
        return _altName;
    }

    /**
     * Falls back along description, then altName, then name; for a file that lists only codes, all
     * three return the name.
     */
    public String description() {
        if (_description == null) {
            _description = this.properties().getProperty(DescriptionKey);
            if (_description == null)
                _description = this.altName();
        }
        return _description;
    }

    public Collection codes() {
        if (_codes.isEmpty()) {
            String string = this.properties().getProperty(CodesKey);
            if (string != null) {
                // Codes are space-separated and deduplicated through a HashSet, so ":) :-) :)"
                // yields two codes in no fixed order. The list returned is the cached one itself.
                List list = SZString.componentsSeparatedBySpace(string);
                if (list != null) {
                    Collection set = new HashSet(list);
                    _codes.addAll(set);
                }
            }
        }
        return !_codes.isEmpty() ? _codes : null;
    }
}
