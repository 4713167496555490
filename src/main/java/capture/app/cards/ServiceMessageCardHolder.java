/*
 * Fills a card from a service message: the binder drives the card through the
 * ServiceMessageCardView setters, and each setter hands one value to ViewUtil for one of the six
 * views found in the constructor. String settings from the message are turned into platform values
 * by three small mappers (text alignment, image scale type, icon drawable), and each falls back to
 * a default for any value it does not know. Click handlers are Consumers that are given an
 * AndroidNavigator for the activity that hosts the card, which is found when the click happens.
 */
package capture.app.cards;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.util.async.Consumer;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.cards.ServiceMessageCardView;

/**
 * Card showing a Capture service message (types 403-405). Every part of it (texts, colours, sizes,
 * alignments, images, actions) comes from the message. Its action handlers are deeplink
 * navigations, run with a navigator of the hosting activity.
 */
public class ServiceMessageCardHolder extends CardHolder implements ServiceMessageCardView {
    /**
     * Looked up once when the holder is built; every setter below touches only these views and the
     * root itemView.
     */
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView action1View;
    private final TextView action2View;
    private final ImageView image1View;
    private final ImageView image2View;

    /**
     * Only create builds the holder, so the inflated layout must contain all six ids used here.
     */
    private ServiceMessageCardHolder(View itemView, CardListBinder binder) {
        super(itemView, binder);
        titleView = itemView.findViewById(R.id.header);
        descriptionView = itemView.findViewById(R.id.description);
        action1View = itemView.findViewById(R.id.action);
        action2View = itemView.findViewById(R.id.secondaryAction);
        image1View = itemView.findViewById(R.id.image);
        image2View = itemView.findViewById(R.id.image2);
    }

    /**
     * The three service message types share one layout.
     */
    public static ServiceMessageCardHolder create(LayoutInflater inflater, ViewGroup parent, CardListBinder binder,
                                                  @CardEntry.CardType int type) {
        return new ServiceMessageCardHolder(inflater.inflate(R.layout.holder_card_service_message_0, parent, false), binder);
    }

    @Override
    public void setTitleVisible(boolean value) {
        ViewUtil.setVisible(titleView, value);
    }

    @Override
    public void setTitleText(String value) {
        // The title and description go through setTextFromHtml, while the action labels use plain
        // ViewUtil.setText.
        ViewUtil.setTextFromHtml(titleView, value);
    }

    @Override
    public void setTitleColor(String value) {
        ViewUtil.setTextColor(titleView, value);
    }

    @Override
    public void setTitleSize(int value) {
        ViewUtil.setFontSize(titleView, value);
    }

    @Override
    public void setTitleAlignment(String value) {
        // The message gives alignment as a word, such as "center", which toTextAlignment turns
        // into View.TEXT_ALIGNMENT_CENTER.
        ViewUtil.setTextAlignment(titleView, toTextAlignment(value));
    }

    @Override
    public void setDescriptionVisible(boolean value) {
        ViewUtil.setVisible(descriptionView, value);
    }

    @Override
    public void setDescriptionText(String value) {
        ViewUtil.setTextFromHtml(descriptionView, value);
    }

    @Override
    public void setDescriptionColor(String value) {
        ViewUtil.setTextColor(descriptionView, value);
    }

    @Override
    public void setDescriptionSize(int value) {
        ViewUtil.setFontSize(descriptionView, value);
    }

    @Override
    public void setDescriptionAlignment(String value) {
        ViewUtil.setTextAlignment(descriptionView, toTextAlignment(value));
    }

    @Override
    public void setAction1Visible(boolean value) {
        ViewUtil.setVisible(action1View, value);
    }

    @Override
    public void setAction1Text(String value) {
        ViewUtil.setText(action1View, value);
    }

    @Override
    public void setAction1Color(String value) {
        ViewUtil.setTextColor(action1View, value);
    }

    @Override
    public void setAction1Size(int value) {
        ViewUtil.setFontSize(action1View, value);
    }

    @Override
    public void setAction1Alignment(String value) {
        ViewUtil.setTextAlignment(action1View, toTextAlignment(value));
    }

    @Override
    public void setAction2Visible(boolean value) {
        ViewUtil.setVisible(action2View, value);
    }

    @Override
    public void setAction2Text(String value) {
        ViewUtil.setText(action2View, value);
    }

    @Override
    public void setAction2Color(String value) {
        ViewUtil.setTextColor(action2View, value);
    }

    @Override
    public void setAction2Size(int value) {
        ViewUtil.setFontSize(action2View, value);
    }

    @Override
    public void setAction2Alignment(String value) {
        ViewUtil.setTextAlignment(action2View, toTextAlignment(value));
    }

    @Override
    public void setCardBackgroundColor(String value) {
        ((CardView) itemView).setCardBackgroundColor(ViewUtil.parseColor(value, Color.WHITE));
    }

    @Override
    public void setImage1Visible(boolean value) {
        ViewUtil.setVisible(image1View, value);
    }

    @Override
    public void setImage1(Image image) {
        ViewUtil.setImage(image1View, image);
    }

    @Override
    public void setImage1Icon(String iconSource) {
        // iconSource must not be null: getIconResId switches on the string, and a switch on a null
        // String throws NullPointerException.
        ViewUtil.setImageResource(image1View, getIconResId(iconSource));
    }

    @Override
    public void setImage1ScaleType(String value) {
        // For example, "fill" becomes CENTER_CROP, and an empty or unknown value becomes
        // FIT_CENTER.
        ViewUtil.setScaleType(image1View, toScaleType(value));
    }

    @Override
    public void setImage2Visible(boolean value) {
        ViewUtil.setVisible(image2View, value);
    }

    @Override
    public void setImage2(Image image) {
        ViewUtil.setImage(image2View, image);
    }

    @Override
    public void setImage2Icon(String iconSource) {
        ViewUtil.setImageResource(image2View, getIconResId(iconSource));
    }

    @Override
    public void setImage2ScaleType(String value) {
        ViewUtil.setScaleType(image2View, toScaleType(value));
    }

    @Override
    public void setOnAction1Handler(Consumer value) {
        // The navigator is built when the click happens, not here, so it uses whatever context the
        // view has at that time.
        action1View.setOnClickListener(view -> navigate(value));
    }

    @Override
    public void setOnAction2Handler(Consumer value) {
        action2View.setOnClickListener(view -> navigate(value));
    }

    @Override
    public void setOnCardActionHandler(Consumer value) {
        itemView.setOnClickListener(view -> navigate(value));
    }

    private void navigate(Consumer navigation) {
        Context context = itemView.getContext();
        // The view's context may be a wrapper around the activity, such as a themed wrapper, so
        // the base contexts are followed until an Activity is reached or the chain ends.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // The cast needs an Activity somewhere in the wrapper chain; the card's view is passed to
        // the navigator as its source view.
        navigation.call(new AndroidNavigator((Activity) context).setSourceView(itemView));
    }

    /**
     * The internal icons ServiceMessageCardView.validInternalIcon accepts.
     */
    private static int getIconResId(String iconSource) {
        // For example, "warning" gives the yellow warning sign, while "capture" and any name not
        // listed here give the blue logo.
        switch (iconSource) {
            case "error":
                return R.drawable.material_error_outline;
            case "warning":
                return R.drawable.warning_sign_yellow;
            case "telenor":
                return R.drawable.telenor_logo_vector;
            case "capture":
            default:
                return R.drawable.cptr_logo_blue;
        }
    }

    private static int toTextAlignment(String alignment) {
        // The literal comes first in equals, so a null alignment is handled and, like "start" or
        // an unknown word, gives VIEW_START.
        if ("center".equals(alignment)) return View.TEXT_ALIGNMENT_CENTER;
        if ("end".equals(alignment)) return View.TEXT_ALIGNMENT_VIEW_END;
        return View.TEXT_ALIGNMENT_VIEW_START;
    }

    private static ImageView.ScaleType toScaleType(String scaleType) {
        // "fill" crops the image so it fills the view, "center" shows it unscaled, and anything
        // else, null included, fits the whole image centred.
        if ("fill".equals(scaleType)) return ImageView.ScaleType.CENTER_CROP;
        if ("center".equals(scaleType)) return ImageView.ScaleType.CENTER;
        return ImageView.ScaleType.FIT_CENTER;
    }
}
