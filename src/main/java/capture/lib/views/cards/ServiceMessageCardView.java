/*
 * Declares the setters a message card view must provide for its title, description, two actions,
 * two images and background, plus the three action handlers, and a helper that restricts built-in
 * icon ids to a fixed set.
 */
package capture.lib.views.cards;

import capture.lib.media.Image;
import capture.lib.util.async.Consumer;

/**
 * Interface to a card view which displays internal Capture service "Message" cards
 */
public interface ServiceMessageCardView extends CardListItemView {

    void setTitleVisible(boolean value);
    void setTitleText(String value);
    void setTitleColor(String value);
    void setTitleSize(int value);
    void setTitleAlignment(String value);

    void setDescriptionVisible(boolean value);
    void setDescriptionText(String value);
    void setDescriptionColor(String value);
    void setDescriptionSize(int value);
    void setDescriptionAlignment(String value);

    void setAction1Visible(boolean value);
    void setAction1Text(String value);
    void setAction1Color(String value);
    void setAction1Size(int value);
    void setAction1Alignment(String value);

    void setAction2Visible(boolean value);
    void setAction2Text(String value);
    void setAction2Color(String value);
    void setAction2Size(int value);
    void setAction2Alignment(String value);
    void setCardBackgroundColor(String value);

    void setImage1Visible(boolean value);
    void setImage1(Image image);
    void setImage1Icon(String iconSource);
    void setImage1ScaleType(String value);

    void setImage2Visible(boolean value);
    void setImage2(Image image);
    void setImage2Icon(String iconSource);
    void setImage2ScaleType(String value);

    void setOnAction1Handler(Consumer value);
    void setOnAction2Handler(Consumer value);
    void setOnCardActionHandler(Consumer value);

    /**
     * Returns the id unchanged for the four accepted names and null for null or any other value,
     * so callers can treat null as "no icon". Matching is exact and case-sensitive, because a
     * switch on a String compares with equals.
     */
    static String validInternalIcon(String iconSourceId) {
        if (iconSourceId == null) {
            return null;
        }

        switch (iconSourceId) {
            case "error":
            case "warning":
            case "capture":
            case "telenor":
                return iconSourceId;
            default:
                return null; // not valid
        }
    }
}
