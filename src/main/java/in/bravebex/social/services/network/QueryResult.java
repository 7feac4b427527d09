package in.bravebex.social.services.network;

import java.util.List;
import java.util.Map;

/**
 * An HTTP answer: status code, body and response headers.
 */
public class QueryResult implements com.bravebex.infrastructure.network.IHeaderProvider {
    public int code;
    public String data;
    public Map<String, List<String>> header;

    public QueryResult(int code, String data, Map<String, List<String>> header) {
        this.code = code;
        this.data = data;
        this.header = header;
    }

    /**
     * The first value of the named header (case-insensitive), or null when it is absent.
     */
    public String getHeaderValue(String name) {
        if (header == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : header.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
