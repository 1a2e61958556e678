/*
 * Bridge for the obfuscated name a.a.a.bj: a start tag of a streamed HTML page, a Jericho HTML
 * Parser (jericho-html 3.4) StartTag.
 */
package a.a.a;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.StartTag;

public class bj extends ao {

    bj(StartTag tag) {
        super(tag);
    }

    /** The tag's name. */
    public String n() {
        return ((StartTag) segment).getName();
    }

    /** The tag's attributes. */
    public List<a_2> k() {
        List<a_2> attributes = new ArrayList<a_2>();
        for (Attribute attribute : ((StartTag) segment).getAttributes()) {
            attributes.add(new a_2(attribute));
        }
        return attributes;
    }
}
