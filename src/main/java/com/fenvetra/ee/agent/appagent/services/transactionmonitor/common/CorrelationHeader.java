/*
 * Converts correlation data to and from one header string. parse splits the text into key=value
 * pairs, URL-decodes each value and returns null for malformed input. toString writes the fields
 * back in a fixed key order, URL-encoding each value. Instances never change after construction,
 * and the component chain is kept as a read-only copy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The correlation header one tier sends to the next (HTTP header "singularityheader"), in our own
 * format: ";"-separated key=value pairs, each value URL-encoded:
 * "app=Shop;btid=3;btname=%2Forders;guid=5f0c...;chain=11,12;snap=true". It carries the caller's
 * application, business transaction id and name, the request GUID, the chain of component ids the
 * request has passed through (the caller last) and whether the caller takes a snapshot of it.
 */
public class CorrelationHeader {

    public static final String HEADER_NAME = "singularityheader";

    /**
     * Keys of the pairs. parse ignores any other key, so a header may carry extra pairs without
     * being rejected.
     */
    private static final String APPLICATION = "app";
    private static final String BT_ID = "btid";
    private static final String BT_NAME = "btname";
    private static final String GUID = "guid";
    private static final String CHAIN = "chain";
    private static final String SNAPSHOT = "snap";

    private final String applicationName;
    /**
     * -1 when the parsed header had no btid pair.
     */
    private final long btId;
    private final String btName;
    private final String requestGUID;
    private final List<ComponentLink> componentChain;
    private final boolean snapshotEnabled;

    public CorrelationHeader(String applicationName, long btId, String btName, String requestGUID,
                             List<ComponentLink> componentChain, boolean snapshotEnabled) {
        this.applicationName = applicationName;
        this.btId = btId;
        this.btName = btName;
        this.requestGUID = requestGUID;
        // The list is copied, so later changes to the caller's list do not reach this header, and
        // the copy is wrapped so getComponentChain's list cannot be changed.
        this.componentChain = Collections.unmodifiableList(new ArrayList<ComponentLink>(componentChain));
        this.snapshotEnabled = snapshotEnabled;
    }

    /**
     * The header name as the argument array of a reflective header getter.
     */
    public static Object[] getCorrelationHeaderObjectArray() {
        return new Object[]{HEADER_NAME};
    }

    /**
     * The header's content; null when it is not in our format or lacks the transaction name or
     * the request GUID.
     */
    public static CorrelationHeader parse(String header) {
        if (header == null) {
            return null;
        }
        String applicationName = null;
        String btName = null;
        String requestGUID = null;
        // Stays -1 unless a btid pair is present; btid is optional.
        long btId = -1L;
        boolean snapshotEnabled = false;
        List<ComponentLink> chain = new ArrayList<ComponentLink>();
        try {
            // String.split drops trailing empty pieces, and the check below skips empty ones in
            // the middle, so "a=1;;b=2;" is read as two pairs.
            for (String pair : header.split(";")) {
                int equals = pair.indexOf('=');
                // Skips a piece with no '=' (index -1) or with an empty key (index 0), such as
                // "junk" or "=x".
                if (equals <= 0) {
                    continue;
                }
                String key = pair.substring(0, equals).trim();
                // Only the first '=' splits the pair. Decoding turns "%2Forders" into "/orders"
                // and '+' into a space. A bad escape such as "%G1" throws, and the catch below
                // turns that into null.
                String value = URLDecoder.decode(pair.substring(equals + 1).trim(), "UTF-8");
                if (APPLICATION.equals(key)) {
                    applicationName = value;
                } else if (BT_ID.equals(key)) {
                    // A non-numeric btid throws NumberFormatException, which rejects the whole
                    // header.
                    btId = Long.parseLong(value);
                } else if (BT_NAME.equals(key)) {
                    btName = value;
                } else if (GUID.equals(key)) {
                    requestGUID = value;
                } else if (CHAIN.equals(key)) {
                    // "11,12" gives links 11 then 12. Empty ids are skipped, so "chain=" gives an
                    // empty chain. A repeated chain pair adds to the list, while for the other
                    // keys the last pair wins.
                    for (String id : value.split(",")) {
                        if (!id.isEmpty()) {
                            chain.add(new ComponentLink(Long.parseLong(id)));
                        }
                    }
                } else if (SNAPSHOT.equals(key)) {
                    // Any value other than "true" (in any case) reads as false.
                    snapshotEnabled = Boolean.parseBoolean(value);
                }
            }
        } catch (RuntimeException | UnsupportedEncodingException e) {
            // One malformed number or escape rejects the whole header rather than keeping the
            // pairs read before it.
            return null;
        }
        // Only btname and guid are required. The app, btid, chain and snap pairs may be missing.
        if (btName == null || btName.isEmpty() || requestGUID == null || requestGUID.isEmpty()) {
            return null;
        }
        return new CorrelationHeader(applicationName, btId, btName, requestGUID, chain, snapshotEnabled);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getBtName() {
        return btName;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public List<ComponentLink> getComponentChain() {
        return componentChain;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    /**
     * The header value to send.
     */
    @Override
    public String toString() {
        // Joins the ids with ',' and no trailing comma; an empty chain is written as "chain=".
        StringBuilder chain = new StringBuilder();
        for (ComponentLink link : componentChain) {
            if (chain.length() > 0) {
                chain.append(',');
            }
            chain.append(link.getComponentId());
        }
        StringBuilder header = new StringBuilder();
        // The app pair is left out when there is no application name, and parse then leaves it
        // null.
        if (applicationName != null) {
            append(header, APPLICATION, applicationName);
        }
        append(header, BT_ID, String.valueOf(btId));
        append(header, BT_NAME, btName);
        append(header, GUID, requestGUID);
        append(header, CHAIN, chain.toString());
        // Written as "true" or "false", which Boolean.parseBoolean in parse reads back.
        append(header, SNAPSHOT, String.valueOf(snapshotEnabled));
        return header.toString();
    }

    private static void append(StringBuilder header, String key, String value) {
        if (header.length() > 0) {
            header.append(';');
        }
        try {
            // Encoding keeps ';', ',' and '=' inside values from breaking the format; for example
            // "/orders" becomes "%2Forders" and ';' becomes "%3B".
            header.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
