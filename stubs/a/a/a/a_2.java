/*
 * Bridge for the obfuscated name a.a.a.a_2: one attribute of a start tag, a Jericho HTML Parser
 * (jericho-html 3.4) Attribute.
 */
package a.a.a;

import net.htmlparser.jericho.Attribute;

public class a_2 {

    private final Attribute attribute;

    a_2(Attribute attribute) {
        this.attribute = attribute;
    }

    /** The attribute's name. */
    public String b() {
        return attribute.getName();
    }

    /** The attribute's value, character references decoded. */
    public String d() {
        return attribute.getValue();
    }
}
