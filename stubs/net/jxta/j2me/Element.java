// Stand-in for the JXTA for J2ME client library's Element: only what DDJFinder calls.
package net.jxta.j2me;

public class Element {
    private final String name;
    private final byte[] data;

    /**
     * This stub drops nameSpace and mimeType, which the library's Element keeps.
     */
    public Element(String name, byte[] data, String nameSpace, String mimeType) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
