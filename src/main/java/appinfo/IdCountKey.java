/*
 * Value key pairing a long id with a count, with equality defined on both fields.
 */
package appinfo;

public class IdCountKey {
    private int count;
    private long id;

    public IdCountKey(long id, int count) {
        this.id = id;
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public long getId() {
        return this.id;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IdCountKey)) {
            return false;
        }
        IdCountKey idCountKey = (IdCountKey) obj;
        return this.count == idCountKey.getCount() && this.id == idCountKey.getId();
    }

    public int hashCode() {
        // The cast keeps only the low 32 bits of the id before the count is added, so id 5 with
        // count 2 and id 6 with count 1 both hash to 7. Equality still separates them.
        return (int) this.id + this.count;
    }
}
