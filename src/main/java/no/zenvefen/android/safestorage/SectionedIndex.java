package no.zenvefen.android.safestorage;

/**
 * Identifies a row or header in a sectioned list; ordering places a section's header before its
 * rows.
 */
public class SectionedIndex implements Comparable<SectionedIndex> {
    public int section;
    public int row;   // If row is -1, we refer to section header

    /**
     * Header and UndefinedVal are negative so they never clash with real row or section numbers,
     * which start at 0.
     */
    public static final int Header = -1;    // Magic number for row number of section header (indicates that SectionedIndex refer to header)
    public static final int UndefinedVal = -2;  // Magic number for undefined value for both section and row

    /**
     * Shared instance with public mutable fields; changing it would change every user of
     * UNDEFINED.
     */
    public static final SectionedIndex UNDEFINED = new SectionedIndex(UndefinedVal,UndefinedVal);

    public SectionedIndex() {
        this(UndefinedVal, UndefinedVal);       // Undefined
    }

    public SectionedIndex(int section) {
        this(section, Header);              // A section header
    }

    public SectionedIndex(int section, int row) {
        this.section = section;
        this.row = row;
    }

    @Override
    public boolean equals(Object object) {
        // The fields are mutable, so an index used as a map key or in a set must not be changed
        // afterwards.
        return object != null && object instanceof SectionedIndex &&
                (((SectionedIndex) object).section == section &&
                        ((SectionedIndex) object).row == row);
    }

    @Override
    public int hashCode() {       // Should produce different hashes in most cases
        // Multiplying section by a large constant before xor keeps indexes like (0, 1) and (1, 0)
        // apart.
        return section * 104729 ^ row;
    }

    @Override
    public int compareTo(SectionedIndex another) {
        // Sort on section number first; the lowest numbered section comes first
        // If the section numbers are the same, then sort on row, so the header (row -1) comes first
        return section < another.section ? -1 : section > another.section ? 1 : row < another.row ? -1 : row > another.row ? 1 : 0;
    }

    @Override
    public String toString() {
        return String.format("SectionedIndex(%d, %d)", section, row);
    }

    public boolean isHeader() {
        return row == Header;
    }
}
