/*
 * Bridge for the obfuscated name a.a.a.ao: one segment of a streamed HTML page, a Jericho HTML
 * Parser (jericho-html 3.4) Segment.
 */
package a.a.a;

import net.htmlparser.jericho.Segment;

public class ao {

    final Segment segment;

    ao(Segment segment) {
        this.segment = segment;
    }

    @Override
    public String toString() {
        return segment.toString();
    }
}
