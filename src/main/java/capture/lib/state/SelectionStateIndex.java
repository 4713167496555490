/*
 * Names each selection context's position in SelectionStateGroup and the number of contexts.
 */
package capture.lib.state;

public @interface SelectionStateIndex {
    int INDEX_COUNT = 4;

    // Index 0
    int PHOTOS = 0;

    // Index 1
    int CREATE_ALBUM = 1;

    // Index 2
    int SELECT_MEDIA = 2;

    // Index 3
    int ALBUM = 3;
}
