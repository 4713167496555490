/*
 * Shows the logout screen with a radial gradient background and an animated progress ring, and
 * leaves it once logout has finished. onCreate builds the window transitions and the drawables
 * once. onResume reads the app's state store each time the activity comes to the front, and hands
 * off to the App as soon as the settings no longer report a logged-in user.
 */
package capture.app;

import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.TransitionInflater;

import androidx.core.content.ContextCompat;

import capture.app.util.PermissionUtil;
import capture.app.widget.RingDrawable;
import capture.lib.state.State;

public class LogoutActivity extends PermissionUtil.PermissionUtilActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logout);

        TransitionInflater transitionInflater = TransitionInflater.from(this);
        getWindow().setEnterTransition(transitionInflater.inflateTransition(R.transition.activity_logout_enter));

        getWindow().setSharedElementEnterTransition(new ChangeBounds());
        // A zero fade duration stops the window background from fading in or out during the enter
        // transition.
        getWindow().setTransitionBackgroundFadeDuration(0);

        // The gradient is centred at the bottom middle with a radius equal to the height. For a
        // 1080x1920 view the centre is (540,1920) and the radius 1920, so the top corners (about
        // 1994 away) take the clamped blue edge colour.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                return new RadialGradient(width / 2.0f, height, height,
                        ContextCompat.getColor(LogoutActivity.this, R.color.CaptureGreen500),
                        ContextCompat.getColor(LogoutActivity.this, R.color.CaptureBlue500), Shader.TileMode.CLAMP);
            }
        };

        // PaintDrawable with a RectShape asks the shader factory for a new shader whenever its
        // bounds change, so the gradient follows the view's size.
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(sf);
        findViewById(R.id.background).setBackground(paint);
        findViewById(R.id.progress_ring).setBackground(new RingDrawable(RingDrawable.AnimationType.LogoutAnimation));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a logout that completes while this screen is in the
        // background is noticed on return.
        State state = App.getServiceProvider(this).getStateStore().getState();
        if (!state.settings.isLoggedIn()) {
            App.getApp(this).maybeGoToFreshTabsView();
        }
    }
}
