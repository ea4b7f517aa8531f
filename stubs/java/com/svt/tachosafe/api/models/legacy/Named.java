/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): a name of a file's
 * record (company, holder), decoded from its code page.
 */
package com.svt.tachosafe.api.models.legacy;

public class Named {

    private final String name;

    public Named(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
