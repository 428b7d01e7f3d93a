// Stand-in for the JXTA for J2ME client library's Message: only what DDJFinder calls.
package net.jxta.j2me;

public class Message {
    private final Element[] elements;

    public Message(Element[] elements) {
        this.elements = elements;
    }

    public int getElementCount() {
        return elements.length;
    }

    public Element getElement(int index) {
        return elements[index];
    }
}
