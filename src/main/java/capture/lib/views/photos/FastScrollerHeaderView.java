package capture.lib.views.photos;

public interface FastScrollerHeaderView {
    void setText(String text);
}
