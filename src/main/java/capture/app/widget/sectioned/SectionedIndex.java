/*
 * Immutable pair of a section number and an item index within that section. Negative item values
 * are markers: -1 marks the section's anchor, -2 its header, and -3 (UNDEFINED_VALUE) marks an
 * unset field. Ordering, equality and hashing all use both fields, with the section compared
 * first. toString writes the "(section, item)" form, and fromString reads the first two
 * comma-separated integers back.
 */
package capture.app.widget.sectioned;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SectionedIndex implements Comparable<SectionedIndex> {
    public static final int ITEM_INDEX_ANCHOR = -1;
    public static final int ITEM_INDEX_HEADER = -2;
    public static final int UNDEFINED_VALUE = -3;

    // Reluctant prefix so the first group keeps all digits and the sign of the section.
    private static final Pattern FROM_STRING_PATTERN = Pattern.compile(".*?(-?[0-9]+),\\s*(-?[0-9]+).*");

    /**
     * Shared unset index with both fields at -3, which isUndefined reports as undefined.
     */
    public static final SectionedIndex UNDEFINED = new SectionedIndex(UNDEFINED_VALUE, UNDEFINED_VALUE);

    public SectionedIndex() {
        this(UNDEFINED_VALUE, UNDEFINED_VALUE);
    }

    /**
     * Gives the same result as header(section): the item index is -2.
     */
    public SectionedIndex(int section) {
        this(section, ITEM_INDEX_HEADER);
    }

    public SectionedIndex(int section, int itemIndex) {
        section_ = section;
        itemIndex_ = itemIndex;
    }

    public static SectionedIndex anchor(int section) {
        return new SectionedIndex(section, SectionedIndex.ITEM_INDEX_ANCHOR);
    }

    public static SectionedIndex header(int section) {
        return new SectionedIndex(section, SectionedIndex.ITEM_INDEX_HEADER);
    }

    /**
     * Accepts null. Only -3 in either field, or a section of Integer.MAX_VALUE, counts here,
     * whereas isInvalid rejects anything at or below -3 and ignores MAX_VALUE. For example, (5,
     * -4) is invalid but not undefined.
     */
    public static boolean isUndefined(SectionedIndex index) {
        return index == null
                || index.getSection() == UNDEFINED_VALUE
                || index.getItemIndex() == UNDEFINED_VALUE
                || index.getSection() == Integer.MAX_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof  SectionedIndex))
            return false;
        SectionedIndex index = (SectionedIndex)obj;
        return index.getSection() == getSection() && index.getItemIndex() == getItemIndex();
    }

    @Override public int hashCode() {
        // Equal indexes have equal fields and so get equal hashes. The multiplication may wrap on
        // large sections, which still gives a usable hash.
        return (getSection() * 104729) ^ getItemIndex();
    }

    @Override
    public int compareTo(SectionedIndex another) {
        return compare(getSection(), getItemIndex(), another.getSection(), another.getItemIndex());
    }

    /**
     * Example: "at (3, -2)" yields groups "3" and "-2" and so the header of section 3. Text
     * without two comma-separated integers returns null. A number too large for an int makes
     * parseInt throw NumberFormatException.
     */
    public static SectionedIndex fromString(String s) {
        Matcher m = FROM_STRING_PATTERN.matcher(s);
        if(m.matches())
            return new SectionedIndex(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        else
            return null;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "(%d, %d)", getSection(), getItemIndex());
    }

    public boolean isHeader() {
        return getItemIndex() == ITEM_INDEX_HEADER;
    }

    /**
     * True for every value other than -1 and -2, including UNDEFINED_VALUE.
     */
    public boolean isItem() {
        return getItemIndex() != ITEM_INDEX_HEADER && getItemIndex() != ITEM_INDEX_ANCHOR;
    }

    public static int compare(int sectionLhs, int indexLhs, SectionedIndex rhs) {
        return compare(sectionLhs, indexLhs, rhs.getSection(), rhs.getItemIndex());
    }

    /**
     * The item index only breaks ties between equal sections. So (1, 5) sorts before (2, -2), and
     * within a section the header (-2) sorts before the anchor (-1), which sorts before item 0.
     */
    public static int compare(int sectionLhs, int indexLhs, int sectionRhs, int indexRhs) {
        int result = Integer.compare(sectionLhs, sectionRhs);
        if(result != 0)
            return result;
        else
            return Integer.compare(indexLhs, indexRhs);
    }

    public int getSection() {
        return section_;
    }

    public int getItemIndex() {
        return itemIndex_;
    }

    /**
     * Any value at or below -3 in either field fails, so (2, -7) is invalid while (2, -1) is not.
     */
    public boolean isInvalid() {
        return section_ <= UNDEFINED_VALUE || itemIndex_ <= UNDEFINED_VALUE;
    }

    private final int section_;
    private final int itemIndex_;
}
