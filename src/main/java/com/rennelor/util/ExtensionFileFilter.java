/*
 * A Swing file-chooser filter that accepts directories and files whose lowercase extension has
 * been registered, and builds a display description from an optional label plus the extension
 * list. Extensions are kept as keys in a Hashtable. The description is cached in fullDescription,
 * and every mutator clears that cache so that getDescription rebuilds it on its next call.
 */
package com.rennelor.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private static String typeUnknownDescription;
    private static String hiddenFileDescription;
    /**
     * Keys are lowercase extensions without the dot, and each value is the filter itself, used
     * only as a placeholder.
     */
    private Hashtable extensions;
    private String description;
    private String fullDescription;
    private boolean extensionListInDescription;

    public boolean accept(File file)
    {
        if(file == null) return false;
        // Directories pass so that the chooser can still navigate into them.
        if(file.isDirectory())
            return true;
        String extension = getExtension(file);
        // Matching ignores case because both the stored keys and the looked-up extension are
        // lowercased, so "Report.TXT" matches an added "txt".
        return extension != null && extensions.get(getExtension(file)) != null;
    }

    public String getExtension(File file)
    {
        if(file != null)
        {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 rejects names that start with a dot, such as ".profile", and the upper bound
            // rejects a trailing dot, as in "notes."; both give null.
            if(dot > 0 && dot < name.length() - 1)
                return name.substring(dot + 1).toLowerCase();
        }
        return null;
    }

    public void addExtension(String extension)
    {
        if(extensions == null)
            extensions = new Hashtable(5);
        extensions.put(extension.toLowerCase(), this);
        fullDescription = null;
    }

    public String getDescription()
    {
        // The description is rebuilt only when the cache is null. With description "Text" and
        // extensions txt and log, the result is "Text (.txt, .log)" or the same with the two
        // swapped, since Hashtable key order is not insertion order.
        if(fullDescription == null)
            if(description == null || isExtensionListInDescription())
            {
                fullDescription = description == null ? "(" : description + " (";
                Enumeration en = extensions.keys();
                if(en != null && en.hasMoreElements())
                {
                    fullDescription = fullDescription + "." + (String)en.nextElement();
                    while(en.hasMoreElements())
                        fullDescription = fullDescription + ", ." + (String)en.nextElement();
                }
                fullDescription = fullDescription + ")";
            } else
            {
                fullDescription = description;
            }
        return fullDescription;
    }

    public void setDescription(String description)
    {
        this.description = description;
        fullDescription = null;
    }

    public void setExtensionListInDescription(boolean flag)
    {
        extensionListInDescription = flag;
        fullDescription = null;
    }

    public boolean isExtensionListInDescription()
    {
        return extensionListInDescription;
    }

    public ExtensionFileFilter()
    {
        extensions = null;
        description = null;
        fullDescription = null;
        // The extension list is shown by default, so a filter with no description reads like
        // "(.txt)".
        extensionListInDescription = true;
        extensions = new Hashtable();
    }

    public ExtensionFileFilter(String extension)
    {
        this(extension, null);
    }

    public ExtensionFileFilter(String extension, String description)
    {
        this();
        if(extension != null)
            addExtension(extension);
        if(description != null)
            setDescription(description);
    }

    public ExtensionFileFilter(String filters[])
    {
        this(filters, null);
    }

    public ExtensionFileFilter(String filters[], String description)
    {
        this();
        // filters must be non-null, and addExtension lowercases each element, so a null element
        // throws.
        for(int i = 0; i < filters.length; i++)
            addExtension(filters[i]);
        if(description != null)
            setDescription(description);
    }

    static 
    {
        typeUnknownDescription = "Type Unknown";
        hiddenFileDescription = "Hidden File";
    }
}
