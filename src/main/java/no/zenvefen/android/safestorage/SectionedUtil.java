/*
 * Maps between flat list positions and section indexes, where each section takes one header
 * position (row -1) followed by its rows. With row counts 2 and 3, positions 0 and 3 are headers,
 * 1–2 are rows 0–1 of section 0, 4–6 are rows 0–2 of section 1, and position 7 gives UNDEFINED.
 */
package no.zenvefen.android.safestorage;

public class SectionedUtil {
	public static SectionedIndex indexFromPosition(SectionedAdapter adapter,
			int position) {
		SectionedIndex fail = SectionedIndex.UNDEFINED;
		int pos = 0;
		for (int section = 0; section < adapter.getSectionCount(); ++section) {
			if (pos == position) {
				return new SectionedIndex(section, -1);
			}
			++pos;

			int rowCount = adapter.getSectionRowCount(section);
			if (position - pos < rowCount) {
				return new SectionedIndex(section, position - pos);
			}
			pos += rowCount;
		}
		return fail;
	}

	public static int positionFromIndex(SectionedAdapter adapter,
			SectionedIndex index) {
		int pos = 0;
		for (int section = 0; section < index.section; ++section) {
			pos += adapter.getSectionRowCount(section) + 1;
		}
		if (!index.isHeader()) {
			pos++;
			pos += index.row;
		}
		return pos;
	}
}
