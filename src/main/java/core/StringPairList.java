/*
 * Reads a count, then that many UTF key/value pairs from a DataInput into two parallel vectors,
 * where index i of keys matches index i of values.
 */
package core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public final class StringPairList {
    public Vector keys;
    public Vector values;

    public StringPairList(DataInput input) throws IOException {
        int length = input.readInt();
        keys = new Vector(length);
        values = new Vector(length);
        // A read failure part way throws IOException, so no list is built.
        for (int i = 0; i < length; i++) {
            keys.addElement(input.readUTF());
            values.addElement(input.readUTF());
        }
    }
}
