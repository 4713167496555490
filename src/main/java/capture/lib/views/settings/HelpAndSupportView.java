package capture.lib.views.settings;

/** HelpAndSupportView contains the views that are required to bind controls from the
 * platform lib-code */
public interface HelpAndSupportView {

    /**
     * Receives a fully built link; this view does not check or change it.
     */
    void openInWebView(String url);
}
