/*
 * Holds one raw database row for a stored object: the type, parent, owner and id, a 128-bit remote
 * id split into two longs, flags, a cache key and the serialized payload bytes. Two rows are equal
 * when every field matches and the payload bytes match by content, so rows can serve as map keys
 * or be compared after a round trip.
 */
package capture.lib.objectstore.database;

import java.util.Arrays;

public class ObjectRow {
    public int type;
    public long parent;
    public long owner;
    public long id;
    public long remoteIdHi;
    public long remoteIdLo;
    public int flags;
    public long baseCacheKey;
    public byte[] data;

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ObjectRow)) {
            return false;
        }
        ObjectRow o = (ObjectRow) other;
        // Compares the data arrays element by element, because two separately loaded rows never
        // share the same array instance.
        return type == o.type &&
                parent == o.parent &&
                owner == o.owner &&
                id == o.id &&
                remoteIdHi == o.remoteIdHi &&
                remoteIdLo == o.remoteIdLo &&
                flags == o.flags &&
                baseCacheKey == o.baseCacheKey &&
                Arrays.equals(data, o.data);
    }

    @Override
    public int hashCode()
    {
        int result = type;
        // Folds each long into an int by XOR-ing its high and low halves, then mixes it in with
        // the usual factor of 31, so the hash agrees with equals.
        result = 31 * result + (int) (parent ^ (parent >>> 32));
        result = 31 * result + (int) (owner ^ (owner >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (remoteIdHi ^ (remoteIdHi >>> 32));
        result = 31 * result + (int) (remoteIdLo ^ (remoteIdLo >>> 32));
        result = 31 * result + flags;
        result = 31 * result + (int) (baseCacheKey ^ (baseCacheKey >>> 32));
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }
}
