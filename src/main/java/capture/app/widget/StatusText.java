/*
 * Shows a status message with a colour-coded background and symbol chosen from a numeric error
 * code. The constructor inflates the XML layout into this view and keeps its three children.
 * Callers then use either setStatus overload; the one taking a SyncObject looks up the label and
 * delegates to the one taking a code.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import capture.app.R;
import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.sync.OperationError;

/**
 * A view showing a status description, error number and status symbol.
 */
public class StatusText extends LinearLayout {
    private final TextView description;
    private final ImageView statusSymbol;
    private final TextView statusCode;

    private LinearLayout layout;
    
    public StatusText(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot set to true adds the XML children to this view and returns
        // this view, so the later background change on layout colours the whole widget.
        layout = layout == null ? (LinearLayout) inflater.inflate(R.layout.view_status_text, this, true) : layout;

        description = layout.findViewById(R.id.description);
        statusSymbol = layout.findViewById(R.id.statusSymbol);
        statusCode = layout.findViewById(R.id.statusCode);
    }

    public StatusText(Context context) {
        this(context, null);
    }

    /**
     * The label is shown as given, while the code is shown formatted through the "Error_Number"
     * string and also picks the colours. For example, code 2 gets the warning background, 413 gets
     * the error background, and an unlisted code such as 9 falls to the info style.
     */
    public void setStatus(int errorCode, String errorLabel) {
        description.setText(errorLabel);
        statusCode.setText(CaptureStrings.formatString("Error_Number", errorCode));

        final int  backgroundResource;
        final int  symbolResource;

        switch (errorCode) {
            case 0x00:
                backgroundResource = R.drawable.bg_success;
                symbolResource = R.drawable.material_check_circle;
                break;
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x05:
                backgroundResource = R.drawable.bg_warn;
                symbolResource = R.drawable.material_warning;
                break;
            case 0x03:
            case 0x06:
            case 413:
                backgroundResource = R.drawable.bg_error;
                symbolResource = R.drawable.material_error_outline;
                break;
            default:
                backgroundResource = R.drawable.bg_info;
                symbolResource = R.drawable.material_info;
                break;
        }

        // The background goes on the container, but the symbol is set as the ImageView's
        // background rather than its image.
        layout.setBackgroundResource(backgroundResource);
        statusSymbol.setBackgroundResource(symbolResource);
    }

    /**
     * The same lastError value is both the displayed number and the key for its label.
     */
    public void setStatus(SyncObject sel){
        setStatus(sel.lastError, OperationError.getErrorLabel(sel.lastError));
    }
}
