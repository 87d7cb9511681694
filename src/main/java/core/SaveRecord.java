package core;

import java.io.DataInput;
import java.io.IOException;

/**
 * A record read from a data stream; a leading marker byte selects its layout.
 */
public final class SaveRecord implements PropertyKeys {
    public byte kind;
    public String formUrl;
    public String formTarget;
    public String cc;
    public String body;
    public String subject;
    public String mailTo;
    public String target;
    public String url;
    public Cell page;
    public String bcc;
    public String token;
    public long linkKey;
    public Widget owner;

    /**
     * Builds a record directly from its parts; fields not passed here keep their defaults, so
     * page, strings and linkKey stay null or zero.
     */
    public SaveRecord(String formUrl, String formTarget, byte kind, Widget owner) {
        this.kind = kind;
        this.formUrl = formUrl;
        this.formTarget = formTarget;
        this.owner = owner;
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
            page = new Cell(input);
            url = input.readUTF();
            target = input.readUTF();
            formUrl = input.readUTF();
            formTarget = input.readUTF();
            mailTo = input.readUTF();
            subject = input.readUTF();
            cc = input.readUTF();
            bcc = input.readUTF();
            body = input.readUTF();
            // The values read without assignment are consumed to keep the stream aligned with
            // later fields.
            input.readByte();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            input.readUTF();
            // A second cell is parsed only to advance past its bytes.
            new Cell(input);
            linkKey = input.readLong();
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

        // Layout -2 has the common fields, token and a link key, with no extra trailing block.
        if (marker == -2) {
            kind = input.readByte();
            page = new Cell(input);
            url = input.readUTF();
            target = input.readUTF();
            formUrl = input.readUTF();
            formTarget = input.readUTF();
            mailTo = input.readUTF();
            subject = input.readUTF();
            cc = input.readUTF();
            bcc = input.readUTF();
            body = input.readUTF();
            input.readBoolean();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            linkKey = input.readLong();
            return;
        }

        // Layout -1 matches -2 but stores no link key, so it is set to zero.
        if (marker == -1) {
            kind = input.readByte();
            page = new Cell(input);
            url = input.readUTF();
            target = input.readUTF();
            formUrl = input.readUTF();
            formTarget = input.readUTF();
            mailTo = input.readUTF();
            subject = input.readUTF();
            cc = input.readUTF();
            bcc = input.readUTF();
            body = input.readUTF();
            input.readBoolean();
            input.readUTF();
            input.readUTF();
            token = input.readUTF();
            linkKey = 0L;
            return;
        }

        // oldest layout: the marker byte itself is the kind
        kind = (byte) marker;
        page = new Cell(input);
        url = input.readUTF();
        target = input.readUTF();
        formUrl = input.readUTF();
        formTarget = input.readUTF();
        mailTo = input.readUTF();
        subject = input.readUTF();
        cc = input.readUTF();
        bcc = input.readUTF();
        body = input.readUTF();
        token = "";
        linkKey = 0L;
    }
}
