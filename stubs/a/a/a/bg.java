/*
 * Bridge for the obfuscated name a.a.a.bg: a streaming HTML lexer over an input stream, Jericho
 * HTML Parser's (jericho-html 3.4) StreamedSource; start tags come as bj, other segments as ao.
 */
package a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StreamedSource;

public class bg implements Iterable<ao> {

    private final StreamedSource source;

    public bg(InputStream in) throws IOException {
        source = new StreamedSource(in);
    }

    @Override
    public Iterator<ao> iterator() {
        final Iterator<Segment> segments = source.iterator();
        return new Iterator<ao>() {
            @Override
            public boolean hasNext() {
                return segments.hasNext();
            }

            @Override
            public ao next() {
                Segment segment = segments.next();
                return segment instanceof StartTag ? new bj((StartTag) segment) : new ao(segment);
            }
        };
    }
}
