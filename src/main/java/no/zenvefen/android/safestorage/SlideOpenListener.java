package no.zenvefen.android.safestorage;

/**
 * Interface for a listener, that will be invoked just before a slider view starts to slide into view.
 */
public interface SlideOpenListener
{

    /**
     * Called from openView() only when the view actually changes from closed to open.
     */
    void slideOpened();
}
