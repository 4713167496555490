/*
 * Doubly linked list whose nodes are the caller's own Link objects, so a subclass such as a cache
 * entry can move between lists without allocating. Empty head and tail sentinels give every real
 * link two neighbours. Each link stores its owning list, which keeps size correct on unlink and
 * rejects adding a link that already belongs to a list.
 */
package capture.lib.util;

public class IntrusiveList {
    private final Link head;
    private final Link tail;
    private int size;

    public IntrusiveList() {
        head = new Link();
        tail = new Link();

        head.list = this;
        head.next = tail;

        tail.list = this;
        tail.prev = head;
    }

    public int size() {
        return size;
    }

    /**
     * Unlinks one link at a time, so each removed link is left detached and can join another list.
     */
    public void clear() {
        while (head.next != tail) {
            Link next = head.next;
            next.unlink();
        }
    }

    public void addLast(Link link) {
        tail.addBefore(link);
    }

    public void addFirst(Link link) {
        head.addAfter(link);
    }

    /**
     * Returns null rather than a sentinel when the list is empty.
     */
    public Link first() {
        return (head.next != tail) ? head.next : null;
    }

    public Link last() {
        return (tail.prev != head) ? tail.prev : null;
    }

    public static class Link {
        private Link prev;
        private Link next;
        private IntrusiveList list;

        public boolean isInList() {
            return list != null;
        }

        /**
         * Returns false and changes nothing for a link that is in no list.
         */
        public boolean unlink() {
            if (list == null)
                return false;

            prev.next = next;
            next.prev = prev;
            prev = next = null;
            --list.size;
            list = null;

            return true;
        }

        /**
         * Must be called on a link already in a list, whether a sentinel or a member, since prev
         * and list are read.
         */
        public void addBefore(Link other) {
            if (other.list != null)
                throw new RuntimeException("link already part of a list");

            other.list = list;
            other.prev = prev;
            other.next = this;

            prev.next = other;
            prev = other;
            ++list.size;
        }

        public void addAfter(Link other) {
            if (other.list != null)
                throw new RuntimeException("link already part of a list");

            other.list = list;
            other.prev = this;
            other.next = next;

            next.prev = other;
            next = other;
            ++list.size;
        }
    }
}
