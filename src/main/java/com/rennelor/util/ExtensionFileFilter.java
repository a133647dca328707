package com.rennelor.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private static String typeUnknownDescription;
    private static String hiddenFileDescription;
    private Hashtable extensions;
    private String description;
    private String fullDescription;
    private boolean extensionListInDescription;

    public boolean accept(File file)
    {
        if(file == null) return false;
        // Directories always pass, so a file chooser can still navigate into them.
        if(file.isDirectory())
            return true;
        String s = getExtension(file);
        return s != null && extensions.get(getExtension(file)) != null;
    }

    public String getExtension(File file)
    {
        if(file != null)
        {
            String s = file.getName();
            int i = s.lastIndexOf('.');
            // A leading dot, as in ".profile", or a trailing dot yields no extension; "Report.TXT"
            // yields "txt".
            if(i > 0 && i < s.length() - 1)
                return s.substring(i + 1).toLowerCase();
        }
        return null;
    }

    public void addExtension(String s)
    {
        if(extensions == null)
            extensions = new Hashtable(5);
        // Keys are lowercased here and in getExtension, so matching ignores case; only key
        // presence is checked. A null argument throws.
        extensions.put(s.toLowerCase(), this);
        fullDescription = null;
    }

    public String getDescription()
    {
        // The built text is cached until a setter or addExtension clears it. Description "Text"
        // with extension "txt" gives "Text (.txt)", and a null description always gets the list.
        // Hashtable order is unspecified, so the list may not follow insertion order.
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

    public void setDescription(String s)
    {
        description = s;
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
        extensionListInDescription = true;
        extensions = new Hashtable();
    }

    public ExtensionFileFilter(String s)
    {
        this(s, null);
    }

    public ExtensionFileFilter(String s, String s1)
    {
        this();
        if(s != null)
            addExtension(s);
        if(s1 != null)
            setDescription(s1);
    }

    public ExtensionFileFilter(String as[])
    {
        this(as, null);
    }

    /**
     * Every element must be non-null, since addExtension lowercases it.
     */
    public ExtensionFileFilter(String as[], String s)
    {
        this();
        for(int i = 0; i < as.length; i++)
            addExtension(as[i]);
        if(s != null)
            setDescription(s);
    }

    static 
    {
        typeUnknownDescription = "Type Unknown";
        hiddenFileDescription = "Hidden File";
    }
}
