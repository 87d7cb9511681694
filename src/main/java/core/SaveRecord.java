package core;

import java.io.DataInput;
import java.io.IOException;

/**
 * A record read from a data stream; a leading marker byte selects its layout.
 */
public final class SaveRecord implements PropertyKeys {
    public byte kind;
    public String host;
    public String user;
    public String region;
    public String signature;
    public String locale;
    public String pathPrefix;
    public String title;
    public String label;
    public Cell options;
    public String version;
    public String token;
    public long timestamp;
    public Widget owner;

    /**
     * Builds a record directly from its parts; fields not passed here keep their defaults, so
     * options, strings and timestamp stay null or zero.
     */
    public SaveRecord(String targetHost, String targetUser, byte typeCode, Widget parentComponent) {
        kind = typeCode;
        host = targetHost;
        user = targetUser;
        owner = parentComponent;
    }

    /**
     * Reads one record in stream order; every read, including discarded ones, must stay in place
     * or all later fields shift.
     */
    public SaveRecord(Widget ownerWidget, DataInput input) throws IOException {
        owner = ownerWidget;
        // Leading flag is read only to advance the stream.
        input.readBoolean();
        int marker = input.readByte();
        // -3 and -4 mark the extended layout; -4 carries four more trailing values
        if (marker == -3 || marker == -4) {
            kind = input.readByte();
            options = new Cell(input);
            label = input.readUTF();
            title = input.readUTF();
            host = input.readUTF();
            user = input.readUTF();
            pathPrefix = input.readUTF();
            locale = input.readUTF();
            region = input.readUTF();
            version = input.readUTF();
            signature = input.readUTF();
            // The values read without assignment are consumed to keep the stream aligned with
            // later fields.
            input.readByte();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            input.readUTF();
            // A second cell is parsed only to advance past its bytes.
            new Cell(input);
            timestamp = input.readLong();
            input.readBoolean();
            input.readInt();
            input.readInt();
            input.readUTF();
            input.readUTF();
            input.readUTF();
            if (marker == -4) {
                input.readUTF();
                input.readBoolean();
                input.readInt();
                input.readInt();
            }
            return;
        }

        // Layout -2 has the common fields, token and a timestamp, with no extra trailing block.
        if (marker == -2) {
            kind = input.readByte();
            options = new Cell(input);
            label = input.readUTF();
            title = input.readUTF();
            host = input.readUTF();
            user = input.readUTF();
            pathPrefix = input.readUTF();
            locale = input.readUTF();
            region = input.readUTF();
            version = input.readUTF();
            signature = input.readUTF();
            input.readBoolean();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            new String(token);
            new Cell();
            timestamp = input.readLong();
            return;
        }

        // Layout -1 matches -2 but stores no timestamp, so it is set to zero.
        if (marker == -1) {
            kind = input.readByte();
            options = new Cell(input);
            label = input.readUTF();
            title = input.readUTF();
            host = input.readUTF();
            user = input.readUTF();
            pathPrefix = input.readUTF();
            locale = input.readUTF();
            region = input.readUTF();
            version = input.readUTF();
            signature = input.readUTF();
            input.readBoolean();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            new String(token);
            new Cell();
            timestamp = 0L;
            return;
        }

        // oldest layout: the marker byte itself is the kind
        kind = (byte) marker;
        options = new Cell(input);
        label = input.readUTF();
        title = input.readUTF();
        host = input.readUTF();
        user = input.readUTF();
        pathPrefix = input.readUTF();
        locale = input.readUTF();
        region = input.readUTF();
        version = input.readUTF();
        signature = input.readUTF();
        token = "";
        new String(token);
        new Cell();
        timestamp = 0L;
    }
}
